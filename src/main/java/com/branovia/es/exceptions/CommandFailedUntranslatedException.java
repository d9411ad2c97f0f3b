/*
 * Reports a failure that has no translated message. Text built from the cause and the added
 * message becomes the only parameter of an internal_message entry whose template is just %s.
 */
package com.branovia.es.exceptions;

public class CommandFailedUntranslatedException extends CommandFailedException {
	private static final long serialVersionUID = -862586345025121696L;

	public CommandFailedUntranslatedException (Throwable cause, String addedMessage) {
        super(cause, "internal_message", "%s", createUntranslatedExceptionMessage(cause, addedMessage));
    }
}
