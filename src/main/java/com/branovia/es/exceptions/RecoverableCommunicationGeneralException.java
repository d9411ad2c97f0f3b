/*
 * Reports any cause as a recoverable communication failure, with the cause's message filling an
 * internal_message "%s" template.
 */
package com.branovia.es.exceptions;

public class RecoverableCommunicationGeneralException extends RecoverableCommunicationException {
	private static final long serialVersionUID = -2071295659788684616L;

	public RecoverableCommunicationGeneralException(Throwable cause, String addedMessage) {
		// The prefix is joined directly, so "Read failed: " plus "timeout" gives "Read failed:
		// timeout".
		super(cause, "internal_message", "%s", addedMessage + cause.getMessage());
	}

	public RecoverableCommunicationGeneralException(Throwable cause) {
		super(cause, "internal_message", "%s", cause.getMessage());
	}
}
