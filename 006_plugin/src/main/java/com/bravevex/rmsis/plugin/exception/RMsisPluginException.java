/*
 * Checked exception that can carry either one underlying exception or a list of them, each in its
 * own field rather than as the standard cause.
 */
package com.bravevex.rmsis.plugin.exception;

import java.util.List;

public class RMsisPluginException extends Exception {
	private Exception innerException = null;
	private List<Exception> innerExceptions = null;
	public RMsisPluginException() {
		super();
	}
	
	public RMsisPluginException(String message) {
		super(message);
	}
	
	public RMsisPluginException(String message, Exception e) {
		super(message);
		innerException = e;
	}
	
	public RMsisPluginException(String message, List<Exception> eList) {
		super(message);
		innerExceptions = eList;
	}

	public Exception getInnerException() {
		return innerException;
	}
	
	/**
	 * Null unless the list constructor was used; the stored list reference is returned directly.
	 */
	public List<Exception> getInnerExceptions() {
		return innerExceptions;
	}
}
