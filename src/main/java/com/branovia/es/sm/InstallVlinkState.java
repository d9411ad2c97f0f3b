package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.CommandResult;

public class InstallVlinkState extends RequestBaseSyncAction
{
	private static final long serialVersionUID = -8599722862573795273L;

	@Override
	public void onCommandDeliverySuccess(CommandResult cmdResult) {
		logger.info("commandProgress::InstallVlink vm ({})  cmd {} {}", getServerId(), getActionNameAndParent(), cmdResult.getResult());
		super.onCommandDeliverySuccess(cmdResult);
		// Only the first element of the result data is used, and it is cast to VlinkStatus.
		if (cmdResult.isDataAvailable()){
			Object[] resultData = cmdResult.getDataAsObjectArray();
			getVmState().processIncomingStatus((VlinkStatus)resultData[0]); // todo - do we need to fail if it fails?!
		}
		
		// Web suspension is lifted on every delivery success, whether or not status data came
		// back.
		getVmState().removeWebSuspension();
	}
	
	
	@Override
	public boolean isCommandRelevantToExecute() {
		return !getVmState().isConnectorInstalledOnServer();
	}
	
	@Override
	public void makeProcessCommand()
	{ // make sure Connector is not installed before we will install it (note: can have Connector installed but not yet functional)
		// Both conditions are needed to skip. Installed with communication down still sends the
		// install command.
		if (getVmState().isConnectorInstalledOnServer() && getVmState().isCommunicationUp()){
			logger.debug("TEST - @@@@@ {} ", "install vlink won't process since it already install");
			setRequestSuccess();
			return;
		}

		vlinkcmdList = VlinkCommandCreator.doInstallVlink(getSourceRequest());
	}
	
	@Override
	protected boolean failOnVlinkNotInstalled()
	{
		return false; // Do not fail if Vlink is not installed
	}
	
	@Override
	boolean isValidToSetFailAfterSuccess()
	{
		return true;
	}


}
