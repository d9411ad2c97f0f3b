/*
 * Builds agent discovery update commands from the source request as a synchronous request action.
 */
package com.branovia.es.sm;

public class UpdateAgentDiscoveryState extends RequestBaseSyncAction {

	@Override
	protected void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doUpdateAgentsDiscovery(getSourceRequest());
		
	}

	
}
