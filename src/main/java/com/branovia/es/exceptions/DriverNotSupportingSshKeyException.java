/*
 * Signals a communication method that cannot use SSH key credentials, with a fixed message key and
 * text.
 */
package com.branovia.es.exceptions;

public class DriverNotSupportingSshKeyException extends ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = 1L;

	public DriverNotSupportingSshKeyException() {
		super("communication_ssh_key_not_supported", "The communication method does not support SSH key credentials");
	}
}
