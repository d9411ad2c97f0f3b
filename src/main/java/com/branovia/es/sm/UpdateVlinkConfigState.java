/*
 * Builds connector configuration update commands from the source request as a request that needs
 * no agents.
 */
package com.branovia.es.sm;

public class UpdateVlinkConfigState  extends NoAgentsRequestState {
	
	@Override
	
	protected void makeProcessCommand() {
		vlinkcmdList=VlinkCommandCreator.doUpdateVlinkConfig(getSourceRequest());
    	
	}
}
