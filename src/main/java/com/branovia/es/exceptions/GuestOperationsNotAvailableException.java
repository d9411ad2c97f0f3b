/*
 * Signals that vSphere guest operations are unavailable on a machine, carrying a fixed message key
 * and text.
 */
package com.branovia.es.exceptions;

public class GuestOperationsNotAvailableException extends ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = 1L;

	public GuestOperationsNotAvailableException() {
		super("vsphere_guest_operations_not_available", "vSphere guest operations are not available on the machine");
	}
}
