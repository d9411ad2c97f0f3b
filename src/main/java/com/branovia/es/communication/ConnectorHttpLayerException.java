/*
 * Abstract base for connector HTTP-layer exceptions, passing a message id and default text to the
 * shared base exception.
 */
package com.branovia.es.communication;

import com.branovia.es.exceptions.CoreServerBaseException;

public abstract class ConnectorHttpLayerException extends CoreServerBaseException {

	private static final long serialVersionUID = -4336193298771161486L;

	public ConnectorHttpLayerException(String messageId, String defaultMessage) {
		super(messageId, defaultMessage);
	}

}
