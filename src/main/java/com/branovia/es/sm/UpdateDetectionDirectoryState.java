/*
 * Applies the VM state's pending detection directory through commands built from it and the source
 * request.
 */
package com.branovia.es.sm;

import org.apache.commons.lang.StringUtils;

public class UpdateDetectionDirectoryState extends AgentRequestState {

	private static final long serialVersionUID = 35379957332258155L;

	@Override
	protected void validatePreconditionToExecute() {
		// No pending directory (null, empty or whitespace) means nothing to do, so the request
		// succeeds without running.
		if (StringUtils.isBlank(getVmState().getNewDetectionDirectory())) {			
			setRequestSuccess();
			return;
		}
		// The check compares object identity, so it fails whenever another request, even an equal
		// one, is the current update command.
		if (getVmState().getCurrentUpdateCommand() != getSourceRequest()) {			
			setFailed();
			return;
		}
		super.validatePreconditionToExecute();
	}


	@Override
	public void makeProcessCommand() {
		logger.debug(String.format("TEST - @@@@@ %s ","UpdateDetectionDirectoryState- makeProcessCommand: "));
    	vlinkcmdList = VlinkCommandCreator.doUpdateDetectionDirectoryState(getSourceRequest(), getVmState().getNewDetectionDirectory());
	}

}
