/*
 * Abstract base for VMware command precondition failures, so only subclasses are thrown; its four
 * constructors forward unchanged to the logical setup exception and, unlike it, offer no overloads
 * with format params.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public abstract class VmwareCommandPreconditionException extends ProtocolAccessSetupLogicalException {
	private static final long serialVersionUID = 5945984406824544828L;

	public VmwareCommandPreconditionException(LocalizedMessageData msg) {
		super(msg);
	}

	public VmwareCommandPreconditionException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}

	public VmwareCommandPreconditionException(Throwable cause, String messageId, String defaultMessage) {
		super(cause, messageId, defaultMessage);
	}

	public VmwareCommandPreconditionException(LocalizedMessageData message, Throwable cause) {
		super(message, cause);
	}
}
