/*
 * Upgrades the connector loader with commands built from the base server and source request, and
 * reports the operation as a heavy machine load.
 */
package com.branovia.es.sm;

public class UpgradeVlinkLoaderState extends NoAgentsRequestState {
	private static final long serialVersionUID = -6242121621253054625L;

	@Override
	public void makeProcessCommand() {
		logger.debug("TEST - @@@@@ {} ","UpgradeVlinkLoaderState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doUpgradeVlinkLoader(getBaseServer(),
				getSourceRequest());
	}
	

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
}
