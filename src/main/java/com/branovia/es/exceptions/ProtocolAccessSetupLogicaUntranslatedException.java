/*
 * Wraps an arbitrary cause as a logical setup failure under the internal_message id, with a bare
 * "%s" template filled by text that createUntranslatedExceptionMessage builds from the cause.
 */
package com.branovia.es.exceptions;

public class ProtocolAccessSetupLogicaUntranslatedException extends
		ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = -7726343199455080876L;

	public ProtocolAccessSetupLogicaUntranslatedException(Throwable cause) {
		// Passes null as the added message.
		this(cause, null);
	}

	public ProtocolAccessSetupLogicaUntranslatedException(Throwable cause,
			String addedMessage) {
		super(cause, "internal_message", "%s",
				createUntranslatedExceptionMessage(cause, addedMessage));
	}
}
