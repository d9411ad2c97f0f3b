/*
 * Builds a restart command for the agent's server from the source request, and reports heavy load
 * on the machine while this request is active.
 */
package com.branovia.es.sm;

public class RestartAgentState extends AgentRequestState {

	private static final long serialVersionUID = 5497074916994736478L;

	public RestartAgentState() {
	}


	public void makeProcessCommand() {

		logger.debug("TEST - @@@@@ {} ", "RestartState- makeProcessCommand: ");
		
		vlinkcmdList = VlinkCommandCreator
				.doRestart(getBaseServer(),getSourceRequest());
	}

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}	
	

}
