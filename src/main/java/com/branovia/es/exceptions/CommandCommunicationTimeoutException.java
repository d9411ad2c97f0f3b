/*
 * Driver-level failure with the fixed message id communication_time_out and an empty default text.
 */
package com.branovia.es.exceptions;

public class CommandCommunicationTimeoutException extends CommandFailedOnDriverException {
	private static final long serialVersionUID = 1009711248501512912L;

	public CommandCommunicationTimeoutException () {
        super("communication_time_out", "");
    }
}
