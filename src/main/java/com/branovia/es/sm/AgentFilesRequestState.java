/*
 * Adds a file-fetch step after an agent command succeeds; subclasses set the three flags and
 * supply injectGetFileCommand.
 */
package com.branovia.es.sm;

public abstract class AgentFilesRequestState extends AgentRequestState {
	protected boolean commandSucceeded = false;
	protected boolean fileGetInjected = false;
	protected boolean commandInvoked = false;

	@Override
	boolean isCommandAvailable() {
		if (!commandInvoked){
			return true;
		}
		if (isFinishedAction() || !commandSucceeded && isProcessed()){
			return false;
		} 
		if (commandSucceeded){
			return !fileGetInjected;
		}
		return true;
	}
	
	
	@Override
	public void validatePreconditionToExecute(){
		super.validatePreconditionToExecute();
		if (isFinishedAction()){
			return;
		}
		if (getChildRequest()!=null && !getChildRequest().isFinishedAction()){
			return;
		}
		if (commandSucceeded) {
			injectGetFileCommand();
		}
	}
	
	
	protected abstract void injectGetFileCommand();
}
