package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Agent;
import com.branovia.es.data.CommandResult;

/**
 * Success comes from delivery alone. Statuses are never matched to these requests, so the status
 * hooks only log an error.
 */
public abstract class RequestBaseSyncAction extends RequestStateBase
{
	private static final long serialVersionUID = 8661586341815652151L;

	// These requests are simply to perform an "action" on VLink,
	// and it's fine to fire them and not consider them as command.

	private boolean isProcessed = false;

	@Override
	public Agent getAgent()
	{ // agent-wise this state might reference and affect **all** agents ... so no agents at all is referenced
		return null;
	}
	
	@Override
	public void onCommandDeliverySuccess(CommandResult cmdResult)
	{
		logCommandProgressResult(cmdResult);
		setRequestSuccess(); 
	}

	@Override
	public boolean isMatchRequestWithStatus()
	{
		return false;
	}

	@Override
	protected void updateActiveCommandStatusAndChanged(VlinkStatus commandsStatus)
	{ // test - verify do we need this again
		logger.error("Should not reach 'updateActiveCommandStatusAndChanged' on {}",getAction().name());
	}

	@Override
	protected void handleAbandonRequestsAndIsChange()
	{ // test - verify do we need this again
		logger.error("Should not reach 'handleAbandonRequestsAndIsChange' on {}",getAction().name());
	}

	@Override
	protected void validatePreconditionToExecute()
	{
		// The return value is ignored; this check is the whole precondition.
		failOnVlinkNotInstalled();
	}
	
	@Override
	public void preprocessCommand()
	{
		makeProcessCommand();
	}
	
	@Override
	protected void postprocessCommand()
	{
		// Once set, isCommandAvailable returns false, so the command is sent only once.
		isProcessed = true;
		logNewVlinkCommands();
	}

	@Override
	boolean isCommandAvailable()
	{
		if (isFinishedAction()){
			return false;
		}
		
		return !isProcessed(); 
	}

	/**
	 * isCommandAvailable reads this, so overriding it changes when the command is sent.
	 */
	protected boolean isProcessed()
	{
		return isProcessed;
	}

}
