/*
 * Fetches a file from the connector for the source request: it builds the get-file command, stores
 * the delivered file on the source request, and before execution fails the request when no file
 * name to fetch is set.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.data.CommandResult;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFileState extends RequestBaseSyncAction
{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(GetFileState.class);

	@Override
	protected void makeProcessCommand()
	{
		logger.debug("TEST - @@@@@ {} ", "GetFileState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doGetFile(getSourceRequest());
	}

	@Override
	public void onCommandDeliverySuccess(CommandResult cmdResult)
	{
		File fileGotFromVlink = cmdResult.getDataAsFile();
		logger.debug("Got file " + fileGotFromVlink.getAbsolutePath());
		// The file is stored before the superclass call, which marks the request successful, so
		// the file is already in place when success is seen.
		getSourceRequest().setFileGotFromVlink(fileGotFromVlink);
		super.onCommandDeliverySuccess(cmdResult);
	}

	@Override
	public void validatePreconditionToExecute()
	{
		super.validatePreconditionToExecute();

		if (isFinishedAction()){
			return;
		}

		// While a child request exists and is unfinished, the method returns here and the
		// file-name check waits for a later call.
		if (getChildRequest() != null)
			if (!getChildRequest().isFinishedAction())
				return; // Not yet finished (child before the GetFile part)

		if (StringUtils.isBlank(getSourceRequest().getFileNameToGetFromVLink()))
			setFailed(VlinkError.Error.OTHER, "File not found");
	}
}
