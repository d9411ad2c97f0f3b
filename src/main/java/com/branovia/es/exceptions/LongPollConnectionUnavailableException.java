/*
 * Recoverable communication failure for a disconnected connector. It is built either from a given
 * message or from the fixed no_vlink_connection_web message.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class LongPollConnectionUnavailableException extends RecoverableCommunicationException {
	private static final long serialVersionUID = -4728108715604161088L;

	public LongPollConnectionUnavailableException (LocalizedMessageData msg) {
        super(msg);
    }

    public LongPollConnectionUnavailableException (String coreId) {
        super(new LocalizedMessageData("no_vlink_connection_web", "Connector is currently disconnected"));
    }
}
