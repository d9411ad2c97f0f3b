/*
 * Request state for un-virtualizing. The command list is built from the source request by
 * VlinkCommandCreator.doUnVirtualize, and every instance reports heavy load on the machine.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;

public class unVirtualizeState extends AgentRequestState {

	private static final long serialVersionUID = 1070314634862882495L;

	@Override
	public void makeProcessCommand() {
		this.vlinkcmdList = VlinkCommandCreator.doUnVirtualize(this.getSourceRequest());  
	}

	@Override
	protected void updateActiveCommandStatusAndChanged(VlinkStatus commandsStatus) {
		super.updateActiveCommandStatusAndChanged(commandsStatus);
		if(!this.isFinishedAction()) {
			return;
		}
	}

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}

}
