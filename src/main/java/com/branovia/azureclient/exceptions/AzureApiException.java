package com.branovia.azureclient.exceptions;

/**
 * Wrapper exception hiding specifics of transport and serialization 
 * implementation from the callers.
 *
 */
public class AzureApiException extends RuntimeException {
	
	private static final long serialVersionUID = 5408729492097915937L;
	
	/**
	 * Every subclass shares this message; details are only in the cause.
	 */
	public AzureApiException(final Throwable cause) {
		super("Azure REST operation failed", cause);
	}
}
