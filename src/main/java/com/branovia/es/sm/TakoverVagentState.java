/*
 * Builds the takeover commands from the source request alone, and reports the operation as a heavy
 * load on the machine.
 */
package com.branovia.es.sm;

public class TakoverVagentState extends AgentRequestState {
	private static final long serialVersionUID = 2484793514805078785L;

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doTakeoverVagent(
				getSourceRequest()); 
		
	}
	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
}
