/*
 * Unchecked wrapper that the controller's handler turns into HTTP 500, keeping the original
 * failure as its cause.
 */
package com.branovia.es.communication;

public class WebGeneralFailureException extends RuntimeException {

	private static final long serialVersionUID = -5034026614037384350L;

	public WebGeneralFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
