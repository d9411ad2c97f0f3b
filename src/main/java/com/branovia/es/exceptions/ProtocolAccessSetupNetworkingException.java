/*
 * Marks protocol access setup failures of the networking kind, and forwards all four constructors
 * unchanged to CommandFailedOnDriverException.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ProtocolAccessSetupNetworkingException extends CommandFailedOnDriverException {
	private static final long serialVersionUID = -3164287615376018072L;

	public ProtocolAccessSetupNetworkingException(LocalizedMessageData msg) {
		super(msg);
	}

	public ProtocolAccessSetupNetworkingException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}

	public ProtocolAccessSetupNetworkingException(Throwable cause, String messageId, String defaultMessage) {
		super(cause, messageId, defaultMessage);
	}


	public ProtocolAccessSetupNetworkingException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Returns true unconditionally, so every networking setup failure reports that the long
	 * suspension applies.
	 */
	public  boolean shouldUseLongSuspention(){
		return true;
	}

}
