/*
 * Unchecked exception for connection failures, offering the four usual RuntimeException
 * constructors so callers need not declare it.
 */
package com.branovia.vsphere;

public class CantConnectException extends RuntimeException {

	private static final long serialVersionUID = 4036379360467348385L;

	public CantConnectException() {
		super();
	}

	public CantConnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public CantConnectException(String message) {
		super(message);
	}

	public CantConnectException(Throwable cause) {
		super(cause);
	}
}
