/*
 * Signals that a machine's VMware Tools version does not support guest operations; the machine id
 * fills the message's %s.
 */
package com.branovia.es.exceptions;

public class ToolsVersionNotValidOnMachineException extends ProtocolAccessSetupLogicalException {

	private static final long serialVersionUID = 1L;

	public ToolsVersionNotValidOnMachineException(String machineId) {
		super("vsphere_tools_version_not_valid", "The VMware Tools version of machine %s does not support guest operations", machineId);
	}
}
