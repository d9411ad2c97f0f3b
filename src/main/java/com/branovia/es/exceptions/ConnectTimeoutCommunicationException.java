/*
 * Recoverable failure for a connection attempt that timed out. The single-argument form uses a
 * fixed target_connection_timeout message, and the other form lets the caller choose the id and
 * text.
 */
package com.branovia.es.exceptions;

public class ConnectTimeoutCommunicationException extends RecoverableCommunicationException {
	private static final long serialVersionUID = 3773073505487689589L;

	public ConnectTimeoutCommunicationException (Throwable inner, String messageId, String defaultMessage) {
		super(inner, messageId, defaultMessage);
	}

	public ConnectTimeoutCommunicationException (Throwable inner) {
		super(inner, "target_connection_timeout", "Timed out while trying to connect to target. This probably means the IP address for it is wrong.");
	}
}
