/*
 * Maps an IOException to an Azure API exception by reading the HTTP status from its message text.
 * A 400 becomes malformed-request, 401 authentication, 403 authorization, and anything else the
 * generic type.
 */
package com.branovia.azureclient;

import com.branovia.azureclient.exceptions.AzureApiAuthenticationException;
import com.branovia.azureclient.exceptions.AzureApiAuthorizationException;
import com.branovia.azureclient.exceptions.AzureApiException;
import com.branovia.azureclient.exceptions.AzureApiRequestReportedAsMalformedException;

import java.io.IOException;

abstract class HttpExceptionTranslator {
	public static AzureApiException toAzureApiException(IOException e) {
		if(isExceptionDueToHttpCode(e, 400)) {
			return new AzureApiRequestReportedAsMalformedException(e);
		}
		else if (isExceptionDueToHttpCode(e, 401)) {
			return new AzureApiAuthenticationException(e);
		}
		else if (isExceptionDueToHttpCode(e, 403)) {
			return new AzureApiAuthorizationException(e);
		}
		else {
			return new AzureApiException(e);
		}
	}

	private static boolean isExceptionDueToHttpCode(IOException e, int code) {
		String internalMessage = e.getMessage();
		// A message beginning "Server returned HTTP response code: 401" matches 401; a null
		// message matches nothing.
		return (internalMessage!=null && internalMessage.startsWith("Server returned HTTP response code: " + code));
	}
}
