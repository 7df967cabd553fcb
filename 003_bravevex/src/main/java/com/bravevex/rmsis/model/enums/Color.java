/*
 * Defines four named color constants as a Java enum.
 */
package com.bravevex.rmsis.model.enums;

public enum Color {
    RED,
    GREEN,
    YELLOW,
    UNKNOW;
}
