/*
 * Lists files on the endpoint by the same two-stage flow as file content. The connector is asked
 * to write the list to a result file, and status reports are searched for that file by this
 * request's id. A child get-file request then fetches the file. Success requires that the child
 * returned a file. Failures, or giving up after MAX_RETRIES reports without a match, end the
 * request.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Command;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesListState extends AgentFilesRequestState {

	private static final long serialVersionUID = -5810141914906949445L;
    private static final Logger logger = LoggerFactory.getLogger(FilesListState.class);
    private static final int MAX_RETRIES = 20;
    private boolean finished = false;
    private int numRetries = 0;

    @Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doFilesList(getSourceRequest());
		commandInvoked = true;
	}

	@Override
	protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {
		// Until the result file name is found, status reports are consumed here and not passed up.
		if(!commandSucceeded){
			List<VlinkProtocol.ResultFile> filesList = commandsStatus.getFilesStatus().getFileList();
			for(VlinkProtocol.ResultFile resultFile : filesList){
				if (resultFile.getCmdId().getId().equals(getSourceRequest().getId())){
					getSourceRequest().setFileNameToGetFromVLink(resultFile.getFileName());
					commandSucceeded = true;
				}
			}
			if(!commandSucceeded){
				// For example, after 21 unmatched reports the stage is forced done without a name,
				// so the later injection fails the request.
				if( ++numRetries > MAX_RETRIES ){
				    commandSucceeded = true;
				}
			}
			return;
		}
		// Reports that arrive before the get-file child exists are dropped.
		if (!fileGetInjected){
			return;
		}
		super.onCommandStatusSuccess(commandsStatus, cloned);
	}

	@Override
	protected void injectGetFileCommand() {
		if (fileGetInjected){
			return;
		}
		String fileNameToGetFromVLink = getSourceRequest().getFileNameToGetFromVLink();
		if(fileNameToGetFromVLink != null){
			createChildGetFileState(fileNameToGetFromVLink);
		}
		else{
			// Marking the request finished here lets isFinishedAction end it right away.
			finished = true;
		    logger.error("Failed to get filename");
	        setFailed(VlinkError.Error.OTHER, "Failed to get filename");
		}
		if (logger.isDebugEnabled()){
		    logger.debug("Created a child command to fetch " + fileNameToGetFromVLink);
		}
		fileGetInjected = true;
	}

	@Override
	protected void onChildFinishAction() {
	    ActionTypeEnum childAction = this.getChildRequest().getAction();
	    // Unlike FileContentState, the accepted action is fixed to FILES_LIST rather than coming
	    // from an overridable method.
	    boolean actionEquals = ActionTypeEnum.GET_FILE.equals(childAction) || ActionTypeEnum.FILES_LIST.equals(childAction);
	    if ( actionEquals ){
	        finished = true;
	        if (this.getChildRequest().isSuccess()) {
	            RequestStateBase getFileState = this.getChildRequest();
	            File resultFile = getFileState.getSourceRequest().getFileGotFromVlink();
	            if (resultFile != null){
	                if (logger.isDebugEnabled()){
	                    logger.debug("Get file update filesList command about file " + resultFile.getAbsolutePath());
	                }
	                setRequestSuccess();
	            }
	            else {
	                logger.error("Didn't get file for filesList command");
	                setFailed(VlinkError.Error.OTHER, "Couldn't get file that represents the files list");
	            }
	        }
	    }
	    super.onChildFinishAction();
	}

    @Override
    boolean isFinishedAction()
    {
        // A failure set anywhere ends the request, whether or not the child has finished.
        return finished || isRequestFailed;
    }
}
