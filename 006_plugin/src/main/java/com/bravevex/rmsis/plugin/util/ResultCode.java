/*
 * Result codes compared against the value JiraUtil.handleResponse returns.
 */
package com.bravevex.rmsis.plugin.util;

public class ResultCode {
	
	public static final int SUCCESS = 0;
	public static final int LOGIN_FAILED = 1;
	
}
