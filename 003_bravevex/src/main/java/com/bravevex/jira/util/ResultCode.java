/*
 * Holds integer codes for two outcomes: a failed login (1) and a project not enabled in RMsis (2).
 */
package com.bravevex.jira.util;

public class ResultCode {
	
	public static final int LOGIN_FAILED = 1;
	public static final int PROJECT_NOT_ENABLED_IN_RMSIS = 2;
}
