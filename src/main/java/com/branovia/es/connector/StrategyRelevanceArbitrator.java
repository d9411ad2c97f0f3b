package com.branovia.es.connector;

import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;

/**
 * Implementations decide whether a failure of their driver strategy should fail the task, per
 * action type, machine type and machine state.
 */
public interface StrategyRelevanceArbitrator {
	/**	
	 * The arbitrator is used to make the assessment of whether failure of the current driver strategy will be a reason to fail the task.
	 * For example: The arbitrator could make sure, VMWare/ESX that is not supposed to be supported by the agent (or in general
	 * something that doesn't make sense so no point in retrying if failing) is tagged as not relevant
	 * 
	 * @return true if the arbitrator supports a given strategy and chosen relevance protection is reasonable and legit
	 */
	public boolean supports(ActionTypeEnum actionType);
	public boolean supportsMachineType(ServerDriverData server);
	public boolean supportsMachineState(ServerDriverData server);
	
	/**
	 * This is the driver type this arbitrator answers for.
	 */
	public DriverType getDriverType();
	
	/**
	 * Assess machine for capabilities to support the action, and throw exception in case we should failure the command due to machine incapability
	 * @param server the machine to assess
	 * @param command the command to be executed
	 * @throws CommandFailedOnDriverException
	 */
	public void assertProtocolSetupIsValid(ServerDriverData server, RequestState command) throws CommandFailedOnDriverException;
	
    /**
     * Throws when the machine's credentials can't be used for the command; strategies that take
     * no credentials check nothing.
     */
    default void verifyCredentials(ServerDriverData machine, RequestState commands) {
    }

    /**
     * This reports whether this strategy needs credentials.
     */
    boolean isRequireCredentials();
}
