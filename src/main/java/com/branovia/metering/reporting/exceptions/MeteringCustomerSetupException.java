/*
 * Unchecked exception named in reportUsage's throws clause, distinct from
 * MeteringInternalException so callers can catch each case apart; constructors forward arguments
 * unchanged to RuntimeException.
 */
package com.branovia.metering.reporting.exceptions;

public class MeteringCustomerSetupException extends RuntimeException
{
	private static final long serialVersionUID = 7447582566994706322L;

	public MeteringCustomerSetupException()
	{
		super();
	}

	/**
	 * The flags set whether suppressed exceptions are recorded and whether the stack trace is
	 * writable.
	 */
	public MeteringCustomerSetupException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public MeteringCustomerSetupException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MeteringCustomerSetupException(String message)
	{
		super(message);
	}

	public MeteringCustomerSetupException(Throwable cause)
	{
		super(cause);
	}
}
