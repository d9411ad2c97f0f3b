/*
 * Runs a collect-endpoint-data request through the file-content flow, building its commands from
 * the source request and marking them as invoked.
 */
package com.branovia.es.sm;

public class CollectEndpointDataState extends FileContentState {

	private static final long serialVersionUID = 7235174822798866321L;

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doCollectEndpointData(getSourceRequest());
		super.setCommandInvoked(true);
	}

}
