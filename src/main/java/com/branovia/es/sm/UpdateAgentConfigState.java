/*
 * Builds agent configuration update commands from the source request, using the inherited
 * agent-request flow.
 */
package com.branovia.es.sm;

public class UpdateAgentConfigState extends AgentRequestState {

	private static final long serialVersionUID = -479745496539218088L;

	@Override
	public void makeProcessCommand() {
	
	vlinkcmdList=VlinkCommandCreator.doUpdateAgentConfig(getSourceRequest()); 
	
	}	

}
