package com.branovia.event.confirmation;

/**
 * Pairs a yes/no check on an object with a confirmation message.
 */
public interface OperationConfirmation<T> {
    /**
     * @param object for confirmation.
     */
    boolean confirm(final T object);

    /**
     * @return message for confirmation.
     */
    String getMessage();
}
