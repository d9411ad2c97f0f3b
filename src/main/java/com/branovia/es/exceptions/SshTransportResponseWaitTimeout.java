/*
 * Reports an SSH transport response wait timeout as a recoverable communication error carrying the
 * cause's message.
 */
package com.branovia.es.exceptions;

public class SshTransportResponseWaitTimeout extends RecoverableCommunicationGeneralException {
	private static final long serialVersionUID = 5113243199707804267L;

	public SshTransportResponseWaitTimeout(Throwable cause) {
		super(cause);
	}
}
