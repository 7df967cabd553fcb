/*
 * Declares an empty, deprecated class with no fields or methods.
 */
package com.bravevex.webapp.util;

@Deprecated
public class ValidationUtil {
}
