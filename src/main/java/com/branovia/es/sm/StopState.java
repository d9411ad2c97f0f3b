/*
 * Builds the stop commands from the base server and source request, and reports the operation as a
 * heavy load on the machine.
 */
package com.branovia.es.sm;

public class StopState extends AgentRequestState {
	private static final long serialVersionUID = -7195934422807353691L;

	@Override
	public void makeProcessCommand() {
		logger.debug("TEST - @@@@@ {} ","StopState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doStop(getBaseServer(),
				getSourceRequest());
	}

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
}
