package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

/**
 * This exception is thrown during command execution, i.e. when execution on an
 * agent fails or if building or launching an executable to run on an agent
 * fails.
 */
public class CommandFailedException extends CommandExecutionException
{
	private static final long serialVersionUID = -12L;

	/**
	 * Each constructor only forwards to the matching CommandExecutionException constructor, so the
	 * failure reason stays UNDEFINED until set.
	 */
	public CommandFailedException(LocalizedMessageData msg)
	{
		super(msg);
	}
	
	public CommandFailedException(String messageId, String defaultMessage)
	{
		super(messageId, defaultMessage);
	}

	/**
	 * With no params this resolves to the varargs base constructor with an empty params array.
	 */
	public CommandFailedException(Throwable cause, String messageId, String defaultMessage)
	{
		super(cause, messageId, defaultMessage);
	}

	public CommandFailedException(Throwable cause, String messageId, String defaultMessage, String... params)
	{
		super(cause, messageId, defaultMessage, params);
	}

	public CommandFailedException(String messageId, String defaultMessage, String... params)
	{
		super(messageId, defaultMessage, params);
	}

	public CommandFailedException(LocalizedMessageData message, Throwable cause)
	{
		super(message, cause);
	}
}
