/*
 * Marks a wait that ran out of time; it is unchecked, so callers need not declare it.
 */
package com.branovia.azureclient.exceptions;

public class AzureClientWaitTimeoutException extends AzureApiException {

	private static final long serialVersionUID = -8900810795437611051L;
	
	public AzureClientWaitTimeoutException() {
		super(null); // no underlying exception
	}

}
