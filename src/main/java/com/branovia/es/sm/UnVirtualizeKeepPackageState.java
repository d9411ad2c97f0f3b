/*
 * Builds the commands that unvirtualize while keeping the package, from the source request, and
 * reports a heavy machine load.
 */
package com.branovia.es.sm;

public class UnVirtualizeKeepPackageState extends AgentRequestState {
	private static final long serialVersionUID = 1070314634862882495L;

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator
				.doUnVirtualizeKeepPackage(getSourceRequest());
	}

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
}
