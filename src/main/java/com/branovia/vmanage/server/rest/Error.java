/*
 * Error body for the REST API: a String code and a message, exposed through getters only, plus the
 * ErrorCodes enum naming the error kinds.
 */
package com.branovia.vmanage.server.rest;

public class Error {
	
	String code;
	String message;
	
	public enum ErrorCodes {
		BadRequest,
		NotFound,
		BadIp,
		BadName,
		BadDNS,
		BadGuestOS,
		IllegalArgument, 
		IllegalState,
		ServerNotFound,
		CantDeleteServer,
		ConnectorNotDeployed,
		CredentialsNotFound,
	    VAgentPackageNotFound,
	    VAgentNotFound, TaskNotFound,
	    PermissionDenied;
	}
	
	public String getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
}
