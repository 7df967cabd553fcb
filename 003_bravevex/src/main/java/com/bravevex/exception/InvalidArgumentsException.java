/*
 * Exception for rejected arguments; only passes its message to RMsisException.
 */
package com.bravevex.exception;

public class InvalidArgumentsException extends RMsisException {
	public InvalidArgumentsException(String msg) {
		super(msg);
	}
}
