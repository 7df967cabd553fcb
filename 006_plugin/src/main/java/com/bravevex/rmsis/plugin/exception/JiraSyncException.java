/*
 * Checked exception with a message that can also hold an underlying exception in its own field; it
 * is not set as the standard cause, so getCause stays null.
 */
package com.bravevex.rmsis.plugin.exception;

public class JiraSyncException extends Exception {
	private Exception innerException = null;
	
	public JiraSyncException() {
	}
	
	public JiraSyncException(String msg) {
		super(msg);
	}
	
	public JiraSyncException(String msg, Exception e) {
		super(msg);
		innerException = e;
	}

	public Exception getInnerException() {
		return innerException;
	}	
}
