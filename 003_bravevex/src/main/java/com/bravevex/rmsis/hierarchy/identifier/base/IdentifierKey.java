/*
 * Names the placeholder tokens that a custom identifier template may use.
 */
package com.bravevex.rmsis.hierarchy.identifier.base;

public enum IdentifierKey {
    PK, RSID, RPID, RHID, RVER
}
