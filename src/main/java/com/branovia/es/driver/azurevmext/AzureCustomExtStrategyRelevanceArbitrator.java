/*
 * Tells the platform when the Azure extension driver applies: only to the install action, only on
 * machines that carry Azure data, and only while the machine is powered on. The driver needs no
 * separate credentials.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.MachineNotRunningException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;

public class AzureCustomExtStrategyRelevanceArbitrator implements StrategyRelevanceArbitrator {

    @Override
    public void assertProtocolSetupIsValid(ServerDriverData machine, RequestState commands) throws CommandFailedOnDriverException {

        // Power state is checked here rather than in supportsMachineState, which accepts every
        // state, so a stopped machine fails with MachineNotRunningException.
        if (! machine.isPowerOn()) {
            throw new MachineNotRunningException(machine);
        }
    }

    @Override
    public DriverType getDriverType() {
        return DriverType.AZUREVMEXT;
    }

    @Override
    public boolean supports(ActionTypeEnum action) {
        return action != null && ActionTypeEnum.INSTALL_VLINK.equals(action);
    }

    @Override
    public boolean supportsMachineType(ServerDriverData machine) {
        // Azure data is what the strategy uses to address the VM and its account.
        return machine.getAzureData() != null;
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
