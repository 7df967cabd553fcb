/*
 * Enumerates seven entity kinds, PROJECT through RELEASE, with no behaviour.
 */
package com.bravevex.rmsis.graphql.helper;

public enum Entities {
    PROJECT, REQUIREMENT, BASELINE, ARTIFACT, TEST_CASE, TEST_RUN, RELEASE
}
