/*
 * Subclass of RMsisException that forwards a message string to its parent.
 */
package com.bravevex.exception;

public class RMsisDowngradeException extends RMsisException {
	public RMsisDowngradeException (String msg) {
		super(msg);
	}
}
