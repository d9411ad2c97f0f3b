/*
 * Defines the logical category of protocol access setup failures under
 * CommandFailedOnDriverException, and each of its six constructors forwards its arguments
 * unchanged to the parent. The overloads take either a ready LocalizedMessageData or a message id
 * with default text and optional format params, each with or without a cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ProtocolAccessSetupLogicalException extends CommandFailedOnDriverException {
	private static final long serialVersionUID = -7986122033477304290L;

	public ProtocolAccessSetupLogicalException(LocalizedMessageData msg) {
		super(msg);
	}

	public ProtocolAccessSetupLogicalException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}

	public ProtocolAccessSetupLogicalException(String messageId, String defaultMessage, String... params) {
		super(messageId, defaultMessage, params);
	}

	public ProtocolAccessSetupLogicalException(Throwable cause, String messageId, String defaultMessage) {
		super(cause, messageId, defaultMessage);
	}

	/**
	 * Unlike the other overloads that take a cause, this one takes the message first and the cause
	 * second.
	 */
	public ProtocolAccessSetupLogicalException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}

	public ProtocolAccessSetupLogicalException(Throwable cause, String messageId, String defaultMessage,
			String... params) {
		super(cause, messageId, defaultMessage, params);
	}
}
