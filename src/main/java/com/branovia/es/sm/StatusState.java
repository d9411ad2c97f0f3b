/*
 * Requests the connector status and feeds any returned data to the server state. A synchronous
 * delivery with no data schedules another status request. An asynchronous delivery with data marks
 * the request successful. A NO_CHANNEL error on a status issued by a user counts as success, and a
 * missing connector is not treated as a failure.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.data.CommandResult;

public class StatusState extends RequestBaseSyncAction {

	private static final long serialVersionUID = 6246816990980370867L;

	@Override
	public void onCommandDeliverySuccess(CommandResult cmdResult) {

		if (cmdResult.isDataAvailable()) {

			super.onCommandDeliverySuccess(cmdResult);
			
			getVmState().processIncomingStatus(cmdResult.getDataAsVlinkStatus());
			
		} else {
			getVmState().scheduleGetStatus();
		}

	}
	
	@Override
	protected void onCommandAsyncDeliverySuccess(CommandResult cmdResult) {

		if (cmdResult.isDataAvailable()) {
			
			super.onCommandAsyncDeliverySuccess(cmdResult);

			getVmState().processIncomingStatus(cmdResult.getDataAsVlinkStatus());
			

			setRequestSuccess();
			
		}

	}

	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doGetStatus(getSourceRequest());
	}
	
	@Override
	protected boolean failOnVlinkNotInstalled() {
		return false;

	}
	@Override
	protected void setFailed(VlinkError vlinkError) {

		if (vlinkError != null
				&& getSourceRequest().isCommandIssuedByUser()
				&& VlinkError.Error.NO_CHANNEL.equals(vlinkError.getError())) {
			setRequestSuccess();
			return;
		}
		
		super.setFailed(vlinkError);

	}
	@Override
	public boolean isMatchRequestWithStatus() {
		return true;
	}
	
	/**
	 * Does nothing when command timeout is disabled. Otherwise it fails with TIME_OUT once the
	 * request's timestamp is more than 300 seconds old, and keeps the request in progress until
	 * then.
	 */
	@Override
	protected void handleAbandonRequestsAndIsChange() {

		if (!isCommandTimeoutEnabled()) {
			return;
		}
		
		if (isNotInCommandListTooLong(getSourceRequest().getTimeStamp())) {
			String message = "async status command was not recived ";
			setFailed(VlinkError.Error.TIME_OUT, message);

			logger.debug(message);
		} else {
			setInProgress();
		}
	}
	
	@Override
	protected boolean isNotInCommandListTooLong(long timeStamp) {
		// older than 300 seconds
		return ((System.currentTimeMillis() - timeStamp) / 1000) > 300;
	}
	
}
