/*
 * Common parent for credential failures, placed under the networking branch of the protocol access
 * setup exceptions. Its constructors only forward a message id with default text, or a
 * LocalizedMessageData with an optional cause.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class BaseBadCredentialsException extends ProtocolAccessSetupNetworkingException {
	private static final long serialVersionUID = 2485063319827274481L;

	public BaseBadCredentialsException(String messageId, String defaultMessage) {
        super(messageId, defaultMessage);
    }

    public BaseBadCredentialsException(LocalizedMessageData msg) {
        super(msg);
    }

    public BaseBadCredentialsException(LocalizedMessageData message, Throwable cause) {
        super(message, cause);
    }

}
