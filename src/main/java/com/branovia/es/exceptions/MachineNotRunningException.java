/*
 * Logical setup failure for a machine that is not running. The machine's vlink id appears both in
 * the default text and as a parameter, and the failure reason is set to ENDPOINT_POWERED_OFF.
 */
package com.branovia.es.exceptions;

import com.branovia.es.sm.ServerDriverData;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.utils.LocalizedMessageData;

public class MachineNotRunningException extends ProtocolAccessSetupLogicalException {
	private static final long serialVersionUID = 617582543537439210L;

	public MachineNotRunningException (ServerDriverData vm) {
        super(new LocalizedMessageData("machine_not_running", "Machine isn't running. machine " + vm.getVlinkId(), new String[] {vm.getVlinkId()}));
        // This runs after the super call, because Java requires super first. Anyone reading the
        // failure reason then sees ENDPOINT_POWERED_OFF.
        setFailureReason(AgentTaskItemFailureReason.ENDPOINT_POWERED_OFF);
    }
}
