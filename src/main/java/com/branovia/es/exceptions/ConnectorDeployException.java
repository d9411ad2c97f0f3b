/*
 * Abstract parent of several connector deployment failures. It passes a subclass-supplied
 * LocalizedMessageData, with an optional cause, straight to CommandFailedException.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public abstract class ConnectorDeployException extends CommandFailedException {
	private static final long serialVersionUID = -1250612280158359732L;

	public ConnectorDeployException(LocalizedMessageData msg) {
		super(msg);
	}
	
	public ConnectorDeployException(LocalizedMessageData message, Throwable cause) {
		super (message, cause);
	}

}
