/*
 * Selects which pattern and which manager the regex helpers use.
 */
package com.bravevex.rmsis.helper.regex;

public enum EntityTypeEnum {
	TESTCASE, REQUIREMENT, ARTIFACT;
}
