/*
 * Subclass of RMsisException that forwards a message string to its parent.
 */
package com.bravevex.exception;

public class RMsisUpgradeException extends RMsisException {
	public RMsisUpgradeException (String msg) {
		super(msg);
	}
}
