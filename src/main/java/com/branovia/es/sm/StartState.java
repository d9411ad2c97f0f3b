/*
 * Starts the agent's server and allows a connector install if none exists. Because
 * failOnVlinkNotInstalled returns false, a missing connector does not fail the request, and the
 * machine is reported as under heavy load.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;

public class StartState extends AgentRequestState {

	
	private static final long serialVersionUID = 5497074916994736478L;

	public StartState() {
		// support re-install
		addAutoStatusRequest.setSupportInstallVlink(true);
		setWillInstallAnAgentIfNotExist(true);
		
	}

	void setFailed() {
		
		// a missing connector is recovered from, unless the install was issued as part of this start command
		
		boolean errorIsNoChannel = VlinkError.Error.NO_CHANNEL.equals(getSourceRequest()
				.getError());
		boolean allowedToFailOnNoChannel = !addAutoStatusRequest.isInstallPartOfStartCommand();

		boolean retryAfterNoChannelDueToInstallInStartInstruction = errorIsNoChannel && allowedToFailOnNoChannel;
		
		// The retry clears the error, returns the request to in-progress and unprocessed, and
		// drops the status child, so the request runs again. Any other error fails through the
		// parent.
		if (retryAfterNoChannelDueToInstallInStartInstruction) {
			
			logger.info("start recover from no vlink error ");
			
			getSourceRequest().removeError();
			
			setInProgress();
			
			setProcessed(false);
			
			addAutoStatusRequest.removeStatusChild();

		} else {

			super.setFailed();
		}
	}

	public void makeProcessCommand() {
		
		vlinkcmdList = VlinkCommandCreator.doStart(
				getBaseServer(), getSourceRequest());
	}
	
	protected boolean failOnVlinkNotInstalled() {
		return false;
	}
	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}

}
