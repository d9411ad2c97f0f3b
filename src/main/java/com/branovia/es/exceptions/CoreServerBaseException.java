package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

import org.apache.commons.lang.StringUtils;

public abstract class CoreServerBaseException extends RuntimeException
{
	private static final long serialVersionUID = 3225396672315729827L;

	private LocalizedMessageData localizedMsg = null;

	public CoreServerBaseException(LocalizedMessageData message, Throwable cause)
	{
		// message must be non-null, and its text becomes getMessage(). The data object is
		// stored here and may later be replaced through setLocalizedMsgData.
		super(message.getMessage(), cause);
		this.localizedMsg = message;
	}

	public CoreServerBaseException(LocalizedMessageData msg)
	{
		this(msg, null);
	}
	
	public CoreServerBaseException(String messageId, String defaultMessage)
	{
		this(new LocalizedMessageData(messageId, defaultMessage));
	}

	public CoreServerBaseException(Throwable cause, String messageId, String defaultMessage, String... params)
	{
		this(new LocalizedMessageData(messageId, defaultMessage, params), cause);
	}

	public CoreServerBaseException(String messageId, String defaultMessage, String... params)
	{
		this(new LocalizedMessageData(messageId, defaultMessage, params));
	}

	public void setLocalizedMsgData(LocalizedMessageData localizedMsg)
	{
		this.localizedMsg = localizedMsg;
	}

	public LocalizedMessageData getLocalizedMsgData()
	{
		return localizedMsg;
	}

	@Override
	public String getLocalizedMessage()
	{
		// Prefers data supplied through setLocalizedMsgData over the constructor's message text.
		return (localizedMsg != null) ? getLocalizedMsgData().getMessage() : getMessage();
	}

	/**
	 * Use this to construct messages for exceptions with causes when the
	 * localized cause is used to construct a LocalizedMessageData object.
	 */
	protected static String createUntranslatedExceptionMessage(Throwable cause, String addedMessage)
	{
		// cause must be non-null. For example, "Install failed" with a cause message "timeout"
		// gives "Install failed timeout"; a null or empty addedMessage gives just the cause text.
		if (StringUtils.isEmpty(addedMessage))
		{
			return cause.getLocalizedMessage();
		}

		return addedMessage + " " + cause.getLocalizedMessage();
	}
}
