/*
 * Deployment failure built from a caller-supplied message code, default text and params, or from a
 * message with a cause. It extends CommandFailedException directly, so a catch of
 * ConnectorDeployException does not catch it.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ConnectorDeployReportedException extends CommandFailedException {
	private static final long serialVersionUID = -8848400436449328332L;

	public ConnectorDeployReportedException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}

	public ConnectorDeployReportedException(	String msgCode,
												String defaultValue,
												String ... params)
	{
		super(new LocalizedMessageData(msgCode, defaultValue, params));
	}
}
