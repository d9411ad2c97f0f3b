/*
 * Abstract base for failures raised on a driver. Each constructor forwards unchanged to
 * CommandExecutionException, taking a message id with default text or a prebuilt
 * LocalizedMessageData, with an optional cause and optional parameters.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public abstract class CommandFailedOnDriverException extends CommandExecutionException {
	private static final long serialVersionUID = 8915354554850332763L;

	public CommandFailedOnDriverException (LocalizedMessageData msg) {
		super(msg);
	}
	
	public CommandFailedOnDriverException (String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}
	
	public CommandFailedOnDriverException(Throwable cause,  String messageId, String defaultMessage) {
		super(cause, messageId, defaultMessage);
	}
	
	public CommandFailedOnDriverException(Throwable cause, String messageId, String defaultMessage, String ... params) {
		super(cause, messageId, defaultMessage, params);
	}

	/**
	 * A call with exactly two strings binds to the two-argument constructor, because Java prefers
	 * a fixed-arity overload over a varargs one.
	 */
	public CommandFailedOnDriverException (String messageId, String defaultMessage, String ... params) {
		super(messageId, defaultMessage, params);
	}

	public CommandFailedOnDriverException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}

}
