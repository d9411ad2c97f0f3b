package com.branovia.azureclient.exceptions;

/**
 * Marks authorization failures as a subtype of AzureApiException, wrapping the cause under the
 * shared failure message.
 */
public class AzureApiAuthorizationException extends AzureApiException {
	
	private static final long serialVersionUID = -3670686641128344330L;

	public AzureApiAuthorizationException(Throwable cause) {
		super(cause);
	}

}
