/*
 * Builds the run-script command from the source request. On a successful status, it copies the
 * runnable result of the first status entry for this request id onto the cloned command, then lets
 * the parent handle the success.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Command;
import com.branovia.vlink.VlinkProtocol;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a script on the connector. The script result is taken from the command
 * status.
 */
public class RunScriptState extends NoAgentsRequestState {

	@Override
	protected void makeProcessCommand() {

		vlinkcmdList = VlinkCommandCreator.doRunScript(getSourceRequest());
	}

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
	
	/**
	 * If the status holds no entries for this request id, nothing is copied and the parent's
	 * success handling is skipped entirely for this update.
	 */
	@Override
	protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {

		logger.debug("Updating a successful command RunScrip");

		List<VlinkProtocol.CommandStatus> commandStatusForOperationId = commandsStatus.getCommandStatusForOperationId(getRequestId());

		if (commandStatusForOperationId != null &&
				commandStatusForOperationId.size() > 0) {
			VlinkProtocol.CommandStatus cmdStatus = commandStatusForOperationId.get(0);
			VlinkProtocol.RunnableResult runnableResult = cmdStatus.getRunnableResult();
			cloned.setRunnableResult(runnableResult);
			super.onCommandStatusSuccess(commandsStatus, cloned);
		}

	}

	private static final Logger logger = LoggerFactory.getLogger(RunScriptState.class);

}
