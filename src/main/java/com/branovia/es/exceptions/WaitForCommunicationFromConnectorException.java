/*
 * Recoverable communication failure for waiting on connector communication, built only from a
 * message id and default text.
 */
package com.branovia.es.exceptions;

@SuppressWarnings("serial")
public class WaitForCommunicationFromConnectorException extends RecoverableCommunicationException {
	public WaitForCommunicationFromConnectorException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}
}
