/*
 * Lists four dependency set kinds, plain and filtered, for depends-on and dependents.
 */
package com.bravevex.rmsis.constants;

public enum SetDependencyType {
	DEPENDS_ON, DEPENDENTS, FILTERED_DEPENDS_ON, FILTERED_DEPENDENT;
}
