/*
 * Removes the connector as a request that needs no agents, and counts an absent connector or
 * certain connection errors as success. Both the precondition check and setFailed return success
 * when the VM state shows no connector installed. Successful command updates stop here, so only
 * failures reach the inherited status handling.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnInstallVlinkState extends NoAgentsRequestState {
	final static Logger logger = LoggerFactory.getLogger(UnInstallVlinkState.class);
	private static final long serialVersionUID = -5856807709993388337L;

	@Override
	protected void onCommandStatusUpdate(VlinkStatus commandsStatus,
			Command cloned) {
		// A successful command needs no more handling here, and only an unsuccessful one goes on
		// to the parent logic.
		if (cloned.isSuccess()) {
			return;
		}

		super.onCommandStatusUpdate(commandsStatus, cloned);
	}

	@Override
	protected void handleAbandonRequestsAndIsChange() {
		if (isInProcessTooLong(getSourceRequest().getTimeStamp(),getSourceRequest())) {
			setFailed(VlinkError.Error.TIME_OUT, "Remove connector command was failed due to timeout");
		} 
	}

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doUnInstallVlink(
				getSourceRequest());
	}

	@Override
	protected void validatePreconditionToExecute() {
		if (!getVmState().isConnectorInstalledOnServer()) {
			logger.info("uninstall called without installation present - make it a success by default");
			setRequestSuccess();
			
			return;
		}
		super.validatePreconditionToExecute();
	}
	@Override
	protected void setFailed(VlinkError vlinkError) {
		if (!getVmState().isConnectorInstalledOnServer()) {// no connector installed: nothing left to uninstall
			setRequestSuccess();
			return;
		}
		// These errors count as proof that the connector is gone, so the VM state is marked as not
		// detecting it.
		if (isUninstallSuccessfullyDetected(vlinkError)) {
			logger.info("unistall vlink is successfull");
			setRequestSuccess();
			getVmState().setVlinkNotDetectedOnServer(vlinkError);
		} else {
			super.setFailed(vlinkError);
		}
	}

	/**
	 * Returns true only for a non-null error of one of the three listed kinds, so null or any
	 * other kind goes to normal failure.
	 */
	private boolean isUninstallSuccessfullyDetected(VlinkError vlinkError) {
		return (null != vlinkError && (VlinkError.Error.NO_CHANNEL.equals(vlinkError
				.getError()) || VlinkError.Error.WEB_NO_CONNECTIVITY.equals(vlinkError
				.getError()) || VlinkError.Error.BAD_CREDENTIALS_FOR_GUEST.equals(vlinkError
				.getError())));
	}
}
