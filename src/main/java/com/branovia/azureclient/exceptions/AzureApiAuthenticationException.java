/*
 * Marks authentication failures as a subtype of AzureApiException, wrapping the cause under the
 * shared failure message.
 */
package com.branovia.azureclient.exceptions;

public class AzureApiAuthenticationException extends AzureApiException {
	
	private static final long serialVersionUID = -3670686641128344330L;

	public AzureApiAuthenticationException(Throwable cause) {
		super(cause);
	}

}
