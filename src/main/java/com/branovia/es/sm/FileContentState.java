/*
 * Fetches file content from the connector in two stages. The first command makes the connector
 * produce a result file, and status reports are scanned for an entry carrying this request's id.
 * Once that name is recorded, injectGetFileCommand creates a child get-file request. The request
 * finishes when that child completes, succeeding only if a file was actually retrieved, or on any
 * failure. The finished flag and numRetries carry progress across status callbacks.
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

public class FileContentState extends AgentFilesRequestState {

	private static final long serialVersionUID = -818536908247830698L;
    private static final Logger logger = LoggerFactory.getLogger(FileContentState.class);
    /**
     * This bounds how many status reports may arrive without this request's file before it gives
     * up.
     */
    private static final int MAX_RETRIES = 20;
    private boolean finished = false;
    private int numRetries = 0;
    
	@Override
	public void makeProcessCommand() {
		logger.debug("TEST - @@@@@ {} ", "FileContentState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doFileContent(getSourceRequest());
		commandInvoked = true;
	}

	@Override
	protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {
		// While the first stage is pending, each status report is consumed here and never reaches
		// the superclass.
		if(!commandSucceeded){
			List<VlinkProtocol.ResultFile> filesList = commandsStatus.getFilesStatus().getFileList();
			for(VlinkProtocol.ResultFile resultFile : filesList){
				// Entries are matched by command id against this request's id; entries for other
				// requests are skipped.
				if (resultFile.getCmdId().getId().equals(getSourceRequest().getId())){
					getSourceRequest().setFileNameToGetFromVLink(resultFile.getFileName());
					commandSucceeded = true;
				}
			}
			if(!commandSucceeded){
				// On the 21st report without a match, the stage is marked done with no file name,
				// so injectGetFileCommand then fails the request with "Failed to get filename".
				if( ++numRetries > MAX_RETRIES ){
					commandSucceeded = true;
				}
			}
			return;
		}
		// Status reports between the first stage and the get-file injection are ignored.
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
			// The finished flag is set together with the failure so that isFinishedAction reports
			// completion.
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
	    // getOwnAction lets subclasses also accept their own action as the finishing child. If the
	    // child finishes successfully but produced no file, the request still fails.
	    boolean actionEquals = ActionTypeEnum.GET_FILE.equals(childAction) || this.getOwnAction().equals(childAction);
	    if ( actionEquals ){
	        finished = true;
	        if (this.getChildRequest().isSuccess()) {
	            RequestStateBase getFileState = this.getChildRequest();
	            File resultFile = getFileState.getSourceRequest().getFileGotFromVlink();
	            if (resultFile != null){
	                logger.debug("Get file update fileContent command about file " + resultFile.getAbsolutePath());
	                setRequestSuccess();
	            }
	            else {
	                logger.error("Didn't get file for fileContent command");
	                setFailed(VlinkError.Error.OTHER, "Couldn't get file that represents the file content");
	            }
	        }
	    }
	    super.onChildFinishAction();
	}

    public void setCommandInvoked(boolean commandInvoked)
    {
        this.commandInvoked = commandInvoked;
    }

    @Override
    boolean isFinishedAction()
    {
        // Any recorded failure also ends the request, even before the child completes.
        return finished || isRequestFailed;
    }

    protected ActionTypeEnum getOwnAction() {
        return ActionTypeEnum.FILE_CONTENT;
    }

}
