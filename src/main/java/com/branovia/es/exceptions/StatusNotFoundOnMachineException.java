/*
 * Reports that the status file was not found on a machine, as a CommandFailedException under
 * vlink_status_not_found, keeping the given cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class StatusNotFoundOnMachineException extends CommandFailedException {
	private static final long serialVersionUID = -2362137140997295501L;

	
	public StatusNotFoundOnMachineException( Throwable cause) {
		super(new LocalizedMessageData("vlink_status_not_found", "status file not not found"), cause);
	}
}
