/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.branovia.management.discovery.exceptions;

public class RunningWithErrorsException extends RuntimeException {
	public RunningWithErrorsException(String msg) {
		super(msg);
	}
}
