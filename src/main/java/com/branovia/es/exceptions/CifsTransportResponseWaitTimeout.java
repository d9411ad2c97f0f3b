/*
 * Wraps a cause as a recoverable general communication failure, with no message of its own.
 */
package com.branovia.es.exceptions;

public class CifsTransportResponseWaitTimeout extends RecoverableCommunicationGeneralException {
	private static final long serialVersionUID = 5113243199707804267L;

	public CifsTransportResponseWaitTimeout(Throwable cause) {
        super(cause);
    }

}
