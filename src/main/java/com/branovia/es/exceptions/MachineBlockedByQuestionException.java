/*
 * Precondition failure for a machine blocked by a question. The machine's vlink id is the message
 * parameter, so vm must not be null.
 */
package com.branovia.es.exceptions;

import com.branovia.es.sm.ServerDriverData;
import com.branovia.utils.LocalizedMessageData;

public class MachineBlockedByQuestionException extends VmwareCommandPreconditionException{
	private static final long serialVersionUID = 617582543537439210L;

	public MachineBlockedByQuestionException (ServerDriverData vm) {
        super(new LocalizedMessageData("machine_blocked_by_question", "Machine blocked by question. vm %s", new String[] {vm.getVlinkId()}));
    }
}
