/*
 * Root of the recoverable communication failures under CommandFailedOnDriverException, and all six
 * constructors pass their arguments straight to the parent. Callers give either a ready
 * LocalizedMessageData or a message id plus default text, optionally with format params and a
 * cause; several subclasses use the internal_message id with a "%s" template.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class RecoverableCommunicationException extends CommandFailedOnDriverException{

	private static final long serialVersionUID = -1552269602713697352L;

	public RecoverableCommunicationException(LocalizedMessageData msg) {
		super(msg);
	}

	public RecoverableCommunicationException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}

	public RecoverableCommunicationException(Throwable cause, String messageId, String defaultMessage) {
		super(cause, messageId, defaultMessage);
	}

	public RecoverableCommunicationException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}

	public RecoverableCommunicationException(Throwable cause, String messageId, String defaultMessage,
			String... params) {
		super(cause, messageId, defaultMessage, params);
	}

	public RecoverableCommunicationException(String messageId, String defaultMessage, String... params) {
		super(messageId, defaultMessage, params);
	}

}
