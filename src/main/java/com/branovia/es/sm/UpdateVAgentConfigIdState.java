/*
 * Builds commands that update the virtual agent configuration id, taking only the source request.
 */
package com.branovia.es.sm;

public class UpdateVAgentConfigIdState extends AgentRequestState {
	private static final long serialVersionUID = 6534261397109957105L;

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doUpdateVAgentConfigId(getSourceRequest());
	}

}
