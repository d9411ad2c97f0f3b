/*
 * Runs a script whose output goes to a file on the connector, fetches that file through a child
 * request, and passes its text to the automation callback service. Status updates first look for a
 * result file whose command id matches the source command. injectGetFileCommand then creates the
 * child get-file state, and onChildFinishAction completes the request once that child ends.
 * Connectors below the minimum version complete on the status alone, and isFinishedAction reports
 * the end of any path.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Command;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.packaging.VlinkVersion;
import com.branovia.vlink.VlinkProtocol;

import com.branovia.automation.tasks.services.AutomationTaskCallbackService;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.AgentTaskItem;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a script on the connector with its output written to a file. The file
 * name is taken from the command status and the file is then fetched by a
 * child get-file request.
 */
public class RunScriptToFileState extends AgentFilesRequestState {

	private static final long serialVersionUID = -7393756509354507825L;

	
	/**
	 * A connector version equal to or above this value, as compared by VlinkVersion, takes the
	 * file path. A lower version finishes on the status alone.
	 */
	private final static String SCRIPT_TO_FILE_MIN_VERSION = "3.8.0.1149"; 
	
	/**
	 * The number of successful status updates tolerated without a matching result file before
	 * waiting stops.
	 */
	private static final int MAX_RETRIES = 20;

	private static final Logger logger = LoggerFactory.getLogger(RunScriptToFileState.class);

	/**
	 * Set on every path that ends the flow. Together with isRequestFailed, it drives
	 * isFinishedAction.
	 */
	private boolean finished = false;
	
	private int numRetries = 0;
	
	@Override
	protected void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doRunScriptToFile(getSourceRequest());
		commandInvoked  = true;
	}

	/**
	 * In the first phase, while commandSucceeded is false, this takes the runnable result from the
	 * first status entry and records the name of the result file whose command id equals the
	 * source request id. The result stays InProcess because the file still has to be fetched.
	 * After commandSucceeded is set, the parent handler runs only once fileGetInjected is also
	 * set.
	 */
	@Override
	protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {

		if (!commandSucceeded) {
			
			logger.debug("Updating a successful command RunScript to file");
			
			List<VlinkProtocol.CommandStatus> commandStatusForOperationId = 
					commandsStatus.getCommandStatusForOperationId(getRequestId());
			
			if (commandStatusForOperationId != null &&
					commandStatusForOperationId.size() > 0) {
				VlinkProtocol.CommandStatus cmdStatus = commandStatusForOperationId.get(0);
				VlinkProtocol.RunnableResult runnableResult = cmdStatus.getRunnableResult();
				
				cloned.setRunnableResult(runnableResult);
				
				List<VlinkProtocol.ResultFile> filesList = commandsStatus.getFilesStatus().getFileList();
				for (VlinkProtocol.ResultFile resultFile : filesList) {
					if (resultFile.getCmdId().getId().equals(getSourceRequest().getId())) {						
						getSourceRequest().setFileNameToGetFromVLink(resultFile.getFileName());
						commandSucceeded = true;
					}
				}
				
				// if connector is older than the min version then finishing here
				if (!this.commandSucceeded && !properConnectorVersion()) {
					this.commandSucceeded = true;
					this.fileGetInjected = true;
					
					this.finished = true;
					this.setRequestSuccess();
					
					logger.info("RunScriptToFile: older connector, expecting output via status file");
				}

				// stop waiting for the result file after MAX_RETRIES status updates
				if (!this.commandSucceeded && ++numRetries > MAX_RETRIES) {
					this.commandSucceeded = true;
				}
				
				// remaining in status update as in process since we need to get a file
				getSourceRequest().setResultStatus(ResultTypeEnum.InProcess);
			}
											
		} else if (fileGetInjected) {
			super.onCommandStatusSuccess(commandsStatus, cloned);
		} 

	}

	@Override
	protected void injectGetFileCommand() {
		
		if (fileGetInjected) {
			return;
		}
		
		if (properConnectorVersion()) {

			String fileNameToGetFromVLink = getSourceRequest().getFileNameToGetFromVLink();
			
			if (fileNameToGetFromVLink != null) {
				createChildGetFileState(fileNameToGetFromVLink);
			} else {
				this.finished = true;
				logger.error("Failed to get file of script output");
				setFailed(VlinkError.Error.OTHER, "Failed to get file of script output");
			}
			
		} else {
			this.finished = true;
		}
		
		fileGetInjected = true;
	}

	private boolean properConnectorVersion() {
		// Reads the version from the endpoint server of the source request's agent task item. A
		// compareTo result of 0 or more means the same or a newer version.
		VlinkVersion version = new VlinkVersion(getSourceRequest().getAgentTaskItem().getEndpointServer().getVlinkVersion());
		boolean isProperVersion = version.compareTo(new VlinkVersion(SCRIPT_TO_FILE_MIN_VERSION)) >= 0;
		if (!isProperVersion) {
			logger.warn("Connector version is lower then minimal version for the operation {} < {}", version, SCRIPT_TO_FILE_MIN_VERSION);
		}
		return isProperVersion;
	}

	@Override
	protected void onChildFinishAction() {
		// Only a GET_FILE or FILE_CONTENT child ends the flow. If the child succeeded and brought
		// a file, the file is passed on and the request succeeds. If it succeeded without a file,
		// the request fails. If the child failed, the flow is only marked finished. The parent's
		// handling runs in every case.
		ActionTypeEnum childAction = getChildRequest().getAction();
		boolean actionEquals = ActionTypeEnum.GET_FILE.equals(childAction) || ActionTypeEnum.FILE_CONTENT.equals(childAction);
		if (actionEquals) {
			this.finished  = true; 
			if (getChildRequest().isSuccess()) {
				File resultFile = getChildRequest().getSourceRequest().getFileGotFromVlink();
				if (resultFile != null) {
					getSourceRequest().setFileGotFromVlink(resultFile);
					logger.debug("Received file of script output " + resultFile.getAbsolutePath());
					handOnOutputFile(resultFile);
					setRequestSuccess();
				} else {
					logger.error("Failed to get file of script output");
					setFailed(VlinkError.Error.OTHER, "Failed to get file of script output");
				}
			}
		}
		super.onChildFinishAction();
	}
	
	/**
	 * The output file goes to whoever waits for the automation task item's file output.
	 */
	private void handOnOutputFile(File resultFile) {
		AgentTaskItem item = getSourceRequest().getAgentTaskItem();
		if (item == null) {
			return;
		}
		// Reads the whole file as one UTF-8 string keyed by the task item id. An IOException is
		// only logged, and the caller still marks the request successful.
		try {
			SpringBeanContainer.getInstance().getBean(AutomationTaskCallbackService.class)
					.onFileOutput(item.getId(), new String(Files.readAllBytes(resultFile.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("Failed to read file of script output " + resultFile.getAbsolutePath(), e);
		}
	}

	@Override
	boolean isFinishedAction() {
		// Finished either through the finished flag on any completion path or through a failure
		// recorded on the request.
		return finished || isRequestFailed;
	}
}
