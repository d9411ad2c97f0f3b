package com.branovia.es.connector;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandCommunicationTimeoutException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.exceptions.ProtocolAccessSetupLogicalException;
import com.branovia.es.exceptions.ProtocolAccessSetupNetworkingException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.utilities.DatesUtils;
import com.branovia.es.vlink.Driver;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides, after a run where no driver executed the command, whether to retry and after how long.
 * If not, it picks the exception to report.
 */
public class CommandRetryCheck {
	private static final Logger logger = LoggerFactory.getLogger(CommandRetryCheck.class);
	private DriverFactory driverFactory;
	private boolean commandEncounterConstraint;
	private RequestState vlinkCommands = null;
	private String protocolInUse;
	private long retryIntervalMillis = 0l;
	private boolean isShouldRetry = true;
	private boolean timeoutReached = false;

	/**
	 * if retry = true than retryIntervalMillis used to define next command execution
	 * else failCommand should be called. 
	 */
	public CommandRetryCheck(DriverFactory driverFactory, RequestState vlinkCommands, String protocolInUse, boolean commandEncounterConstraint) {
		this.driverFactory = driverFactory;
		this.vlinkCommands = vlinkCommands;
		this.commandEncounterConstraint = commandEncounterConstraint;
		this.protocolInUse = protocolInUse;
	}

	public void handleNotHandledCommand(Long delay) {
		// A rate-limit delay is used exactly as given. It skips the minimum interval and the
		// timeout check.
		if (delay == null) {
			setSuggestedWaitTimeInMillisForNextAvailableDriver();
			if (!isShouldRetry()) {
				return;
			}
			// Runs only when a driver or the constraint yield gave a finite interval.
			checkForTimeoutReachedOrExpected();
		} else {
			setRetryIntervalMillis(delay.longValue());
			setShouldRetry(true);
		}
	}

	/**
	 * decides an amount of time to wait until retry
	 */
	private void setSuggestedWaitTimeInMillisForNextAvailableDriver() {
		// get all drivers
		Iterable<Driver> supportingDrivers = driverFactory.getDriversForCommand(vlinkCommands, true);
		// Long.MAX_VALUE marks "no candidate found". That case returns before the timeout
		// arithmetic, so the sum there cannot overflow.
		long DONT_RETRY = Long.MAX_VALUE;

		// DONT_RETRY = retry will not happen.
		setRetryIntervalMillis(DONT_RETRY); // initialize with a value that will not allow retry.

		long constraintYield = 0;
		if (commandEncounterConstraint) {
			constraintYield = getConstraintYieldTimeMili();
			if (logger.isDebugEnabled()) logger.debug("constraint delay {}", constraintYield);
			setRetryIntervalMillis(constraintYield);
		}

		// check each drivers and check how long is suspended for the original request
		for (Driver driver : supportingDrivers) {
			// Only drivers that were never tried, or whose last failure was recoverable, can
			// shorten the wait.
			if (shouldRetry(driver)) {
				long driverAvailableIn = driver.getRemainingSuspensionMillis();
				if (logger.isDebugEnabled()) logger.debug("driver {} request delay {}", driver.getDriverType().name(), driverAvailableIn);
				if (driverAvailableIn < getRetryIntervalMillis()) {
					setRetryIntervalMillis(driverAvailableIn);
				}
			}
		}

		// When a constraint was hit, the result is always constraintYield, because the loop only
		// lowers the interval. Example: yield 2500 and a driver free in 800 gives 800, which is
		// then raised back to 2500.
		if(constraintYield > getRetryIntervalMillis()){
			setRetryIntervalMillis(constraintYield);
		}


		if (getRetryIntervalMillis() == DONT_RETRY) {
			// no driver to wait for
			setShouldRetry(false);
			if (logger.isDebugEnabled()) logger.debug("No drivers to wait for - failing command");
			return;
		}

		setRetryIntervalMillis(ensureRetryIntervalMeetsMinimum(getRetryIntervalMillis()));
	}

	private boolean shouldRetry(Driver driver) {
		Map<DriverType, Exception> drivers = vlinkCommands.getAllTriedDrivers();
		// A driver that was tried but has a null recorded exception is not retried.
		if (! drivers.containsKey(driver.getDriverType())) {
			return true;
		}
		Exception exception = drivers.get(driver.getDriverType());
		if (exception != null && exception instanceof RecoverableCommunicationException) {
			return true;
		}
		return false;
	}

	private long getConstraintYieldTimeMili(){
		// random delay of roughly 1 to 4 seconds
		Double time = (Math.random() * 3000 + 1001);
		long randomDelayForConstraint = time.longValue(); 
		return SystemConfig.getInstance().getConstraintYieldTimeMili(randomDelayForConstraint);
	}
	/**
	 * Ensures the retryIntervalMillis is not under the minimum allowed retry interval
	 * @param retryIntervalMillis
	 * @return
	 */
	private long ensureRetryIntervalMeetsMinimum(long retryIntervalMillis) {
		long minInterval = getMinimalCommandRetryIntervalMillis();
		// Zero or negative intervals, for example a driver with no remaining suspension, are
		// raised to the minimum. Example: with a minimum of 500, 0 becomes 500.
		if (retryIntervalMillis <= 0) {
			if (logger.isDebugEnabled()) logger.debug("Unexpectedly received retry interval of {}. Changing to {} milliseconds", retryIntervalMillis, minInterval);
			retryIntervalMillis = minInterval;
		} else if (retryIntervalMillis > 0 && retryIntervalMillis < minInterval) {
			if (logger.isDebugEnabled()) logger.debug("Got too small retry interval of {} millis, changing to {}", retryIntervalMillis, minInterval);
			retryIntervalMillis = minInterval;
		}
		return retryIntervalMillis;

	}

	/**
	 * return the minimal retry time that a connector will wait before retrying a command
	 * i.e., if connector determines that it needs to delay command execution for less 
	 * than what is returned from this method, it will delay the command for the 
	 * minimal time specified.
	 */
	private long getMinimalCommandRetryIntervalMillis() {
		return SystemConfig.getInstance().getMinimalCommandRetryIntervalMillis();
	}

	private void checkForTimeoutReachedOrExpected() {
		// Constraint waits ignore the communication timeout entirely.
		if (commandEncounterConstraint) {
			// if we failed to acquire constraints the commands will be re-inserted.
			if (logger.isDebugEnabled()) logger.debug("Return due to command constraint");
			return;
		}
		// Example: interval 3000, elapsed 58000, timeout 60000 gives 61000. That exceeds the
		// timeout, so the command fails now instead of waiting.
		long expectedTimeAfterYield = getRetryIntervalMillis() + 
				vlinkCommands.getTiming().getTotalCommunicationAndDelayTimeInMili();
		if (expectedTimeAfterYield <= 
				getCommandCommunicationTimeoutInMilli()) {
			if (logger.isDebugEnabled()) logger.debug("Return due to : the expected time after yield {} <=  command communication timeout {}", 
					expectedTimeAfterYield, 
					getCommandCommunicationTimeoutInMilli());
			// Expected timeout is in the future
			return;
		}

		if (vlinkCommands.getTiming().getTotalCommunicationAndDelayTimeInMili() >
		getCommandCommunicationTimeoutInMilli()) {
			// the maximum time allocated for the command execution has passed
			if (logger.isDebugEnabled()) logger.debug("Timeout ({} ms) reached after trying to execute command via the following drivers {} in the last {} ms", 
					getCommandCommunicationTimeoutInMilli(), getTriedDriverNames(), 
					vlinkCommands.getTiming().getTotalCommunicationAndDelayTimeInMili());					
		} else {
			// no driver will be available before the timeout, timeout is not reached yet
			logger.debug("No driver will be available for a while - failing command");
		}
		timeoutReached = true;
		setShouldRetry(false);
	}

	private String getTriedDriverNames() {
		StringBuilder driverNamesList = new StringBuilder();
		Collection<DriverType> triedDrivers = vlinkCommands.getAllTriedDrivers().keySet();
		for (DriverType driver : triedDrivers) {
			driverNamesList.append(" ").append(driver.name());
		}
		return driverNamesList.toString();
	}

	private long getCommandCommunicationTimeoutInMilli() {

		long communicationsInMilli;
		if (ActionTypeEnum.INSTALL_VLINK.equals(vlinkCommands.getAction())) {
			communicationsInMilli = SystemConfig.getInstance().getVlinkinstallCommandCommunicationTimeoutInMilli();
		} else if (vlinkCommands.isUserGeneratedCommandAndFirstExecution()) { 
			communicationsInMilli = SystemConfig.getInstance().getUserGeneratedCommandCommunicationTimeoutInMilli();
		} else if (vlinkCommands.getBaseServer().isDuringUpgradeConnector()){
			communicationsInMilli = SystemConfig.getInstance().getUpgradeConnectorCommandCommunicationTimeoutInMilli();			
		} else {
			communicationsInMilli = SystemConfig.getInstance().getAutoGeneratedCommandCommunicationTimeoutInMilli();			
		}
		return communicationsInMilli;
	}

	public boolean isShouldRetry() {
		return isShouldRetry;
	}

	private void setShouldRetry(boolean isShouldRetry) {
		this.isShouldRetry = isShouldRetry;
	}

	/**
	 * returns in priority order: first see if exception exist from driver 
	 */
	public CommandFailedOnDriverException getMostAppropriateDriverExceptionToReport() {
		//First- if driver in use has an exception report it.
		CommandFailedOnDriverException exp = getMostAppropriateDriverExceptionToReportFromProtocolInUse();
		if (null != exp) {return exp;}
		//Second- iterate over all supporting drivers and report if exists
		return getMostAppropriateDriverExceptionFromAllProtocols();

	}

	/**
	 * Returns the potential exception of the protocol in use, or NULL if not exists.
	 * @return
	 */
	private CommandFailedOnDriverException getMostAppropriateDriverExceptionToReportFromProtocolInUse() {
		//First- let's check the last exception from the protocol in use 
		
		//Filter out long poll connections
		Driver driverInUse = driverFactory.getDriver(protocolInUse);
		if(driverInUse != null)
		{
			if(driverInUse.supports(vlinkCommands.getAction())) {
				Exception exp = driverInUse.lastDriverException();
				// Long-poll unavailability is never reported as the failure cause of the protocol
				// in use.
				if ((null != exp) && (exp instanceof CommandFailedOnDriverException) && (! (exp instanceof LongPollConnectionUnavailableException))) {
					return (CommandFailedOnDriverException) exp;
				}
			}
		}
		return null;
	}

	private CommandFailedOnDriverException getMostAppropriateDriverExceptionFromAllProtocols() {
		// Priority runs from networking setup failures, to logical setup failures, to any driver
		// failure, to timeout, to a generic setup error. The driver list is fetched again for each
		// pass.
		Iterable<Driver> supportingDrivers = driverFactory.getDriversForCommand(vlinkCommands,true);
		for (Driver driver : supportingDrivers) {
			if (driver.lastDriverException() instanceof ProtocolAccessSetupNetworkingException) {
				return (ProtocolAccessSetupNetworkingException) driver.lastDriverException();
			}
		}

		supportingDrivers = driverFactory.getDriversForCommand(vlinkCommands,true);
		for (Driver driver : supportingDrivers) {
			if (driver.lastDriverException() instanceof ProtocolAccessSetupLogicalException) {
				return (ProtocolAccessSetupLogicalException) driver.lastDriverException();
			}
		}

		supportingDrivers = driverFactory.getDriversForCommand(vlinkCommands,true);
		for (Driver driver : supportingDrivers) {
			if (driver.lastDriverException() instanceof CommandFailedOnDriverException) {
				return (CommandFailedOnDriverException) driver.lastDriverException();
			}
		}
		
		if (timeoutReached) {
			return new CommandCommunicationTimeoutException();
		}
		
		return getExceptionForUnknownCommandFailureCause();
	}

	private CommandFailedOnDriverException getExceptionForUnknownCommandFailureCause() {
		boolean wereSupportingDrivers = false;
		// Logs each supporting driver's last exception and suspension end to help diagnose the
		// generic error returned below.
		Iterable<Driver> supportingDrivers = driverFactory.getDriversForCommand(vlinkCommands,true);
		for (Driver driver : supportingDrivers) {
			wereSupportingDrivers = true;
			String exceptionTs = DatesUtils.toString(driver.lastDriverExceptionDate());
			logger.info("{} last exception: {} at {}", driver.getDriverType(), 
					driver.lastDriverException(), exceptionTs);	
			if (driver.isUnderSuspension()) {
				String suspensionTs = DatesUtils.toString(driver.getCurrentSuspensionEndTimestamp());
				logger.info("{} suspended until: {}", driver.getDriverType(), suspensionTs);
			}
		}
		if (!wereSupportingDrivers) {
			logger.warn("There were no supporting drivers found!!!!!!");
		}

		String errorMessage = "Validate SMB / SSH protocols are configured properly in branovia.config.xml file" +
				"\nSee article for more info https://kb.example/articles/disabling-enabling-connector-protocols" +
				" \nIf issue is not resolved, please contact ExampleCorp support";
		return new ProtocolAccessSetupLogicalException(
				"unknown_driver_communication_failures", errorMessage);
	}

	public long getRetryIntervalMillis() {
		return retryIntervalMillis;
	}

	private void setRetryIntervalMillis(long retryIntervalMillis) {
		this.retryIntervalMillis = retryIntervalMillis;
	}

}
