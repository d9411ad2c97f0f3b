/*
 * Decides whether a request must first run a child install-connector or get-status request on its
 * endpoint, and creates that child. checkPreconditionToExecute returns true when it either injects
 * a child or fails the parent. If a child is already set when the precondition still holds, the
 * child is taken to have finished without fixing the problem. In that case the parent is failed
 * with NO_CHANNEL instead of injecting again.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.data.ActionTypeEnum;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allow checking if request is applicable, then create the child command that refers to this command.
 */
public class CompositeStateInstallAndStatus implements Serializable
{
	private static final long serialVersionUID = -8899926000552261959L;

    static final Logger logger = LoggerFactory.getLogger(CompositeStateInstallAndStatus.class);

    private RequestStateBase requestState;

    /**
     * This stays set after injection; checkChildRequestAlreadyProcessed relies on that to detect a
     * second attempt.
     */
    RequestStateBase child = null;

    private boolean isInstallVlinkSuppoerted = false;

    private boolean installIsPartOfStartCommand;

	public CompositeStateInstallAndStatus( RequestStateBase requestState){
    	this.requestState = requestState;
    }

    public void setSupportInstallVlink(boolean val)
    {
    	isInstallVlinkSuppoerted = val;
    }

    /**
     * Only a GET_STATUS child is dropped, so a later check may inject a fresh status child; an
     * install child is kept.
     */
    public void removeStatusChild()
    {
    	if ( child != null && child.getAction() == ActionTypeEnum.GET_STATUS)
    	{
    		child = null;
    	}
    }

    /**
     * An install is needed only when supported and the connector is either missing from the server
     * or not communicating.
     */
    private boolean shouldInstallVlink() {
    	if (!isInstallVlinkSuppoerted)
    	{
    		return false;
    	}

    	if (!requestState.getVmState().isConnectorInstalledOnServer()) {
    		return true;
    	}

    	return !requestState.getVmState().isCommunicationUp();
	}

	public boolean checkPreconditionToExecute() {

		if (shouldInstallVlink()) {
			if ( checkChildRequestAlreadyProcessed() )
			{
				logger.debug("TEST - @@@@@ {} ", "insatall vilink again ha");
				return true;
			}

			logger.debug("inject install vlink before command" + requestState.getActionNameAndParent());
			child = requestState.createChildInstallVlinkState();
			installIsPartOfStartCommand = true;
			return true;
		}

		// A status child is injected only when the connector is installed but the state is not yet
		// synced with it.
		if (!requestState.getVmState().isStateIsSynchedWithConnector() &&
		     requestState.getVmState().isConnectorInstalledOnServer())
		{
			if ( checkChildRequestAlreadyProcessed() )
			{
				logger.debug("TEST - @@@@@ {} ", "install vlink but no status why ?");
				return true;
			}

			logger.debug("inject status before command" + requestState.getActionNameAndParent());
			child = requestState.createChildStatusState();
			return true;
		}

		return false;
	}

	/**
	 * Any non-null child is taken as already run; the parent is failed, and true is returned so
	 * the caller does not execute.
	 */
	private boolean checkChildRequestAlreadyProcessed()
	{
		if ( child == null )
		{
			return false;
		}
		logger.debug("TEST - @@@@@ {} ", "seems child request already done - and succeeded but precondition are not met");
		// The failure message names what is still missing according to the child's kind.
		String msg = child.getAction() == ActionTypeEnum.INSTALL_VLINK ? "vlink not found" : "status data missing";
		msg = requestState.getActionName() + " failed - " + msg;
		requestState.setFailed(VlinkError.Error.NO_CHANNEL, msg);
		logger.error("checkChildRequestAlreadyProcessed:  request" + msg);
		return true;
	}

	public boolean isInstallPartOfStartCommand() {
		return installIsPartOfStartCommand;
	}

}
