/*
 * Holds the key strings for stored preferences; each value equals its constant name.
 */
package com.bravevex.rmsis.constants;

public class PreferenceConstants {

	public static final String LAST_PROJECT_ID = "LAST_PROJECT_ID";
	
	public static final String LAST_URL = "LAST_URL";
	
	public static final String LAST_SPECIFIC_REPORT_ID = "LAST_SPECIFIC_REPORT_ID";
	
	public static final String SHOW_CONTAINER_WARNING = "SHOW_CONTAINER_WARNING";
	
	public static final String LAST_REQUIREMENT_TABLE_IN_VIEW = "LAST_REQUIREMENT_TABLE_IN_VIEW";
}
