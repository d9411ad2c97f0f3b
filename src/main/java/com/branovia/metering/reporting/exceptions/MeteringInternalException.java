/*
 * Unchecked exception that reportUsage may throw, kept separate from
 * MeteringCustomerSetupException; each constructor forwards its arguments straight to
 * RuntimeException.
 */
package com.branovia.metering.reporting.exceptions;

public class MeteringInternalException extends RuntimeException
{
	private static final long serialVersionUID = 5314692980617538553L;

	public MeteringInternalException()
	{
		super();
	}

	/**
	 * Passing writableStackTrace as false skips stack trace capture, making the exception cheaper
	 * to create.
	 */
	public MeteringInternalException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public MeteringInternalException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MeteringInternalException(String message)
	{
		super(message);
	}

	public MeteringInternalException(Throwable cause)
	{
		super(cause);
	}
}
