package com.branovia.es.exceptions;

import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.utils.LocalizedMessageData;

/**
 * This exception is thrown during command execution, i.e. when execution on an
 * agent fails or if building or launching an executable to run on an agent
 * fails.
 */
public abstract class CommandExecutionException extends CoreServerBaseException
{
	private static final long serialVersionUID = -1991626372678265347L;

	/**
	 * Defaults to UNDEFINED, so getFailureReason returns a value even when no subclass or caller
	 * sets a reason.
	 */
	private AgentTaskItemFailureReason failureReason = AgentTaskItemFailureReason.UNDEFINED;
	
	public CommandExecutionException(LocalizedMessageData message, Throwable cause)
	{
		super(message, cause);
	}

	public CommandExecutionException(LocalizedMessageData msg)
	{
		this(msg, null);
	}
	
	public CommandExecutionException(String messageId, String defaultMessage)
	{
		this(new LocalizedMessageData(messageId, defaultMessage));
	}

	public CommandExecutionException(Throwable cause, String messageId, String defaultMessage, String... params)
	{
		this(new LocalizedMessageData(messageId, defaultMessage, params), cause);
	}

	public CommandExecutionException(String messageId, String defaultMessage, String... params)
	{
		this(new LocalizedMessageData(messageId, defaultMessage, params));
	}

	/**
	 * Explanation to why the command execution failed.
	 */
	public AgentTaskItemFailureReason getFailureReason()
	{
		return failureReason;
	}

	public void setFailureReason(AgentTaskItemFailureReason failureReason)
	{
		// Subclasses set this in their constructor. For example, PackageNotFoundException marks
		// UNSUPPORTED_OS so callers can classify the failure without parsing the message.
		this.failureReason = failureReason;
	}
}
