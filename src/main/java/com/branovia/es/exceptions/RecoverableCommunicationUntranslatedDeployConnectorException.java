/*
 * Reports a connector install communication error under the
 * vlink_install_install_communication_error id, using the cause's message as the default text.
 */
package com.branovia.es.exceptions;

public class RecoverableCommunicationUntranslatedDeployConnectorException extends RecoverableCommunicationException {
	private static final long serialVersionUID = 4494056653769307168L;

	public RecoverableCommunicationUntranslatedDeployConnectorException(Throwable cause) {
		super(cause, "vlink_install_install_communication_error", cause.getMessage());
	}
}
