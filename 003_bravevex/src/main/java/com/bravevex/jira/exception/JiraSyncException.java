/*
 * Checked exception that carries only a text message, with no cause.
 */
package com.bravevex.jira.exception;

public class JiraSyncException extends Exception {

	public JiraSyncException(String msg) {
		super(msg);
	}
	
}
