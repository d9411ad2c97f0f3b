/*
 * Reports an SMB connection state failure as a recoverable communication error carrying the
 * cause's message.
 */
package com.branovia.es.exceptions;

public class SmbConnectionStateException extends RecoverableCommunicationGeneralException {
	private static final long serialVersionUID = 203184382091098674L;

	public SmbConnectionStateException(Throwable cause) {
		super(cause);
	}
}
