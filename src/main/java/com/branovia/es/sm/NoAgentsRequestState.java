/*
 * Base for requests that touch no single agent. Delivery success goes through the regular
 * asynchronous handling, and the command is built once, then treated as unavailable after
 * postprocessing.
 */
package com.branovia.es.sm;

import com.branovia.es.data.Agent;
import com.branovia.es.data.CommandResult;

public abstract class NoAgentsRequestState extends RequestStateBase
{
	private static final long serialVersionUID = 9102955701149690583L;
	/**
	 * Composite helper bound to this state, used only for the precondition check before execution.
	 */
	private CompositeStateInstallAndStatus addAutoStatusRequest = new CompositeStateInstallAndStatus(this);
	private boolean isProcessed = false;
	


	@Override
	public Agent getAgent()
	{ // agent-wise this state might reference and affect **all** agents ... so no agents at all is referenced
		return null;
	}
	
	@Override
	public void onCommandDeliverySuccess(CommandResult cmdResult)
	{
		asyncCommandRegularHandle(cmdResult);		
	}
	
	

	@Override
	protected void validatePreconditionToExecute()
	{
		// When failOnVlinkNotInstalled returns true, the automatic install-and-status check is
		// skipped.
		if (failOnVlinkNotInstalled())
			return;
		
		addAutoStatusRequest.checkPreconditionToExecute();
	}

	
	
	@Override
	public void preprocessCommand()
	{ 
		makeProcessCommand();
	}
	
	@Override
	protected void postprocessCommand()
	{
		logNewVlinkCommands();
		isProcessed = true;
		
	}

	@Override
	boolean isCommandAvailable()
	{
		if (isFinishedAction()){
			logger.debug("TEST - @@@@@ {} ", "command finished so it is not available");
			return false;
		}
		if (isProcessed){
			logger.debug("[C: {}] command not available - it has done last process", getActionNameAndParent());
		}
		else
		{
			logger.debug("{} command  available - it didn't finish to process", getActionNameAndParent());
		}
		// Available only before the first postprocess; a finished action is never available,
		// whatever isProcessed holds.
		return !isProcessed;
	}

}
