package com.branovia.azureclient.exceptions;

/**
 * Marks requests the service reported as malformed, as a subtype of AzureApiException that keeps
 * its cause.
 */
public class AzureApiRequestReportedAsMalformedException extends AzureApiException {
	
	private static final long serialVersionUID = -3670686641128344330L;

	public AzureApiRequestReportedAsMalformedException(Throwable cause) {
		super(cause);
	}

}
