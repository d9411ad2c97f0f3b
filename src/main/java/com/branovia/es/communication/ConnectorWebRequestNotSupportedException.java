/*
 * Signals that connector web connections are not supported, with a fixed message id and default
 * text.
 */
package com.branovia.es.communication;

public class ConnectorWebRequestNotSupportedException extends ConnectorHttpLayerException {

	private static final long serialVersionUID = -4888320737503356134L;

	public ConnectorWebRequestNotSupportedException() {
		super("web_connection_not_supported",
				"Core Server do not support connector web connections");
	}

}
