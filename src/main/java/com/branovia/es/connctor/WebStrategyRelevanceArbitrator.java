/*
 * Declares what the WEB driver can handle: no credentials are needed, every machine type and state
 * is accepted, and protocol setup is never checked, so only the action filter can rule this driver
 * out.
 */
package com.branovia.es.connctor;

import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;

public class WebStrategyRelevanceArbitrator implements StrategyRelevanceArbitrator {

	/**
	 * Never throws, so every setup passes validation for this driver.
	 */
	@Override
	public void assertProtocolSetupIsValid(ServerDriverData machine, RequestState commands)
			throws CommandFailedOnDriverException {
		// Do nothing

	}

	

	@Override
	public DriverType getDriverType() {
		return DriverType.WEB;
	}

	@Override
	public boolean supports(ActionTypeEnum action) {
		// A null action is rejected before the comparison.
		return action!=null && !ActionTypeEnum.INSTALL_VLINK.equals(action); // Our driver supports all actions, except for vlink install
	}

	@Override
	public boolean supportsMachineType(ServerDriverData machine) {
		return true;
	}

	@Override
	public boolean isRequireCredentials() {
		return false;
	}

	@Override
	public boolean supportsMachineState(ServerDriverData machine) {
		return true;
	}

}
