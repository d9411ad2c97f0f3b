/*
 * Synchronous delete-file request state whose only own step is building the delete command list
 * from the source request.
 */
package com.branovia.es.sm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFileState extends RequestBaseSyncAction{

	private static final long serialVersionUID = -7727302573546172642L;

    private static final Logger logger = LoggerFactory.getLogger(DeleteFileState.class);

	@Override
	protected void makeProcessCommand() {
		logger.debug("TEST - @@@@@ {} ", "DeleteFileState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doDeleteFile(getSourceRequest());
	}

}
