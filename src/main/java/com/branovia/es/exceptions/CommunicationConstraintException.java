/*
 * Driver-level failure that carries a caller-chosen message id and default text and nothing more.
 */
package com.branovia.es.exceptions;

public class CommunicationConstraintException extends CommandFailedOnDriverException {
	private static final long serialVersionUID = -5090347490655762136L;

	public CommunicationConstraintException (String messageId, String defaultMessage) {
        super(messageId, defaultMessage);
    }
}
