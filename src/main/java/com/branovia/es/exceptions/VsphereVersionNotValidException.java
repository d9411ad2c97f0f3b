/*
 * Signals that the managing vSphere version does not support guest operations; the machine id
 * fills the message's %s.
 */
package com.branovia.es.exceptions;

public class VsphereVersionNotValidException extends ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = 1L;

	public VsphereVersionNotValidException(String machineId) {
		super("vsphere_version_not_valid", "The vSphere version managing machine %s does not support guest operations", machineId);
	}
}
