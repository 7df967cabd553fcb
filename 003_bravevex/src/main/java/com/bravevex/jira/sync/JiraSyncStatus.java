/*
 * Holds one status string, "Completed", in a public static field that is not final.
 */
package com.bravevex.jira.sync;

public class JiraSyncStatus {

	public static String COMPLETED = "Completed";
	
}
