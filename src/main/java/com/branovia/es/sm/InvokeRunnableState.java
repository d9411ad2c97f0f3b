/*
 * Runs a task on the connector, then fetches its report file as a child request. The first
 * successful status copies the runnable result onto the cloned command, keeps the request in
 * process and fails it on a non-zero exit code. Later statuses wait until the get-file child has
 * been injected before the superclass handling runs. When the child finishes, a returned file
 * gives success and a missing one gives failure.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Command;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.service.VLinkExitResultExitCodeConverter;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeRunnableState extends AgentFilesRequestState
{
	private static final long serialVersionUID = -7393756509354507825L;
	/**
	 * Sets how many status updates without an entry for this request id are tolerated before the
	 * first phase counts as done.
	 */
	private static final int MAX_RETRIES = 20;
	private boolean finished = false;
	private int numRetries = 0;

	private static final Logger logger = LoggerFactory.getLogger(InvokeRunnableState.class);

	@Override
	protected void makeProcessCommand()
	{
		vlinkcmdList = VlinkCommandCreator.doInvokeRunnable(getSourceRequest());
		commandInvoked = true;
	}

	@Override
	protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned)
	{
		if (!commandSucceeded) {
			logger.debug("Updating a successful command InvokeRunnable");
			List<VlinkProtocol.CommandStatus> commandStatusForOperationId = commandsStatus.getCommandStatusForOperationId(getRequestId());
			if (commandStatusForOperationId != null && commandStatusForOperationId.size() > 0) {
				VlinkProtocol.CommandStatus cmdStatus = commandStatusForOperationId.get(0);
				VlinkProtocol.RunnableResult runnableResult = cmdStatus.getRunnableResult();
				cloned.setRunnableResult(runnableResult);

				// At this point, the task execution on vLink has finished, but additional processing is required by DT.
				commandSucceeded = true;
				getSourceRequest().setResultStatus(ResultTypeEnum.InProcess);

				VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter = new VLinkExitResultExitCodeConverter();
				long exitCode = vLinkExitResultExitCodeConverter.convert(runnableResult.getExitCode());
				if (exitCode != 0) {
					getSourceRequest().setErrorData(String.format("Discovery failed due to: [%d] - %s", exitCode, runnableResult.getOutMsg()));
					setFailed();
				}
				
			}
			
			// With MAX_RETRIES at 20, the 21st update that lacks an entry for this request id sets
			// commandSucceeded, so later updates take the else branch.
			if (!commandSucceeded) {
				if (++numRetries > MAX_RETRIES)
					commandSucceeded = true;
			}
			return;
		} else {
			if (!fileGetInjected) // wait until the FileGet status is received
				return;	
		}
		
		super.onCommandStatusSuccess(commandsStatus, cloned);
	}
	
	@Override
	protected void injectGetFileCommand() 
	{
		if (fileGetInjected)
			return;
			
		// The report file name is the task item's backend id plus ".report", so backend id 42
		// gives "42.report"; the flag keeps this to one child per state.
		createChildGetFileState(getSourceRequest().getAgentTaskItem().getBackendId() + ".report");
		fileGetInjected = true;
	}
	
	@Override
	protected void onChildFinishAction()
	{
		if (ActionTypeEnum.FILE_CONTENT.equals(getChildRequest().getAction()))
		{
			// Set for any finished file-content child, whether it succeeded or not, so
			// isFinishedAction turns true either way.
			finished = true;

			if (getChildRequest().isSuccess())
			{
				File resultFile = getChildRequest().getSourceRequest().getFileGotFromVlink();
				
				if (resultFile != null)
				{
					getSourceRequest().setFileGotFromVlink(resultFile);
					logger.debug("Get file update listFiles command about file " + resultFile.getAbsolutePath());
					setRequestSuccess();
				}
				else
				{
					logger.error("Didn't get file for files-list command");
					setFailed(VlinkError.Error.OTHER, "Couldn't get file that represents the files list");
				}
			}
		}

		super.onChildFinishAction();
	}

	@Override
	boolean isFinishedAction()
	{
		return finished || isRequestFailed;
	}

}
