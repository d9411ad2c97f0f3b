package com.branovia.es.connector;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.BaseBadCredentialsException;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.CommunicationConstraintException;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.exceptions.ProtocolAccessSetupLogicalException;
import com.branovia.es.exceptions.ProtocolAccessSetupNetworkingException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.exceptions.ToolsNotRunningOnMachineException;
import com.branovia.es.exceptions.WaitForCommunicationFromConnectorException;
import com.branovia.es.utilities.DatesUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To prevent system from wasting times on dead vms/vlinks, we use this utility class, use this monitor object as follows:
 * 1. At the end of each communication (either success or failure) report  execution result via {@code handleExecutionSuccessOrFailure()} function.
 * 2. To ask whether communication towards the driver is currently suspended due to previous attempts, ask using {@code isUnderSuspension()}.
 * <p>
 * The following rules apply:
 * 1. success clears the suspension and the escalation ladder.
 * 2. recoverable communication failures suspend the driver for increasing times taken from the protocol's punishment ladder (default 1,1,2,4,10,30,60,120,300,600 seconds).
 */
public class StrategyMonitor {

	private final Logger logger = LoggerFactory.getLogger(StrategyMonitor.class);
	/**
	 * This is one day, which is 86400 seconds.
	 */
	private static final long LONG_SUSPENSION_SECS = TimeUnit.DAYS.toSeconds(1);
	private static final String DEFAULT_SUSPENSION_LADDER_SECS = "1,1,2,4,10,30,60,120,300,600";
	private long[] recoverableCommunicationExceptionSuspensionLadder;
	private String protocolName = null;
	
	private final CommunicationHistory history;

	/**
	 * -1 means no escalation yet. The first recoverable failure moves the index to step 0.
	 */
	private int suspensionLadderIndex;
	private long currentSupensionInSecs;
	private long suspensionEndsAt;

	public StrategyMonitor(String protocolName) {
		this.history = new CommunicationHistory();
		this.suspensionLadderIndex = -1; // no ladder escalation index
		this.currentSupensionInSecs = 0; // initially no suspension is in place
		this.suspensionEndsAt = 0; // initially no suspension is in place 
		this.protocolName = protocolName;
		// The ladder is per protocol and comes from configuration, falling back to the default
		// string.
		String suspensionLadderString = SystemConfig.getInstance().getProtocolPunishmentTimeSec(protocolName, DEFAULT_SUSPENSION_LADDER_SECS);
		try {
			this.recoverableCommunicationExceptionSuspensionLadder = getSuspensionLadder(suspensionLadderString);
		} catch (NumberFormatException | PatternSyntaxException  e) {
			handleBadPunishmentConfiguration(protocolName, e);
		}
	}

	private void handleBadPunishmentConfiguration(String protocolName, RuntimeException e) {
		// The configuration is read again only to log the rejected value.
		logger.error("failed parsing protocol punishment configuration {}, error {}", SystemConfig.getInstance().getProtocolPunishmentTimeSec(protocolName, DEFAULT_SUSPENSION_LADDER_SECS), e.getMessage());
		this.recoverableCommunicationExceptionSuspensionLadder = getSuspensionLadder(DEFAULT_SUSPENSION_LADDER_SECS);
	}
	
	/**
	 * This checks only the latest exception type, not whether a suspension is active.
	 */
	public boolean isCurrentExceptionRecoverable() {
		return (history.getLatestException() instanceof RecoverableCommunicationException);
	}

	/**
	 * If the last execution attempt suspended the communication towards the driver.
	 */
	public boolean isUnderSuspension() {
		return getRemainingSuspensionMillis() > 0;
	}

	public void handleExecutionSuccessOrFailure(Exception exception) {
		// The attempt is recorded before classification, so the latest exception always reflects
		// this call. A null is recorded as a success.
		history.addHistory(exception);
		if (exception == null) {
			// a successful communication, clear previous communication failures
			clearSuspensionIfExists();
		} else if (exception instanceof WaitForCommunicationFromConnectorException) { // driver attempted to connect from the agent side, and yet didn't receive a communication. there is no need to try to attempt to communicate for some time, try again after 10 minutes, no need to punish the driver
			// This is a fixed 600 s suspension. The ladder index is left unchanged.
			suspendForSecs(TimeUnit.MINUTES.toSeconds(10));
		} else if (exception instanceof RecoverableCommunicationException) {
			incrementDriverSuspension();
		} else if (exception instanceof ProtocolAccessSetupNetworkingException) {
			// this can be a recoverable issue, wait for a while and try again
			if (((ProtocolAccessSetupNetworkingException) exception).shouldUseLongSuspention()) {
				// this is an issue where user attempts to perform something which we might not support at all (either because of technology or how it is implemented), as such any further attempt should wait for a long suspension.
				logger.debug("Failure is networking setup issue, using long suspension");
				setLongDriverSuspension();
			} else {
				logger.debug("Failure is networking setup issue, but one that doesn't require long suspension - incrementing suspension");
				incrementDriverSuspension();
			}
		} else if (exception instanceof ProtocolAccessSetupLogicalException) {
			// a logical exception while trying to setup a protocol, no need to punish the driver, this is not recoverable but its not a reason to punish the driver either way
			logger.debug("Failure is logical setup issue, no reason to punish");
		} else if (exception instanceof CommandFailedException) {
			// some logical problem in the command it self, no reason to punish the driver, this has no chance to succeed, police recommendation: "its not you, its me"
			logger.debug("Failure is in the command itself, no reason to punish the particular driver involved");
		} else if (exception instanceof CommunicationConstraintException) {
			// failed to aquire a constraint (either we want to protect the server because it is busy or we need to wait for some operation to finish before proceeding) - yet since we are not getting a real failure in the command, there is no reason to punish this particular driver, nor to fail the command
			logger.debug("Failed to aquire constraint, no reason to punish driver or to faile the command");
		} else {
			// Like the logical, command and constraint cases, this leaves any existing suspension
			// and the ladder index as they are.
			logger.error("Unexpected failure type, will fail the command so no point in suspending the driver", exception);
		}
	}

	private void setLongDriverSuspension() {
		suspendForSecs(LONG_SUSPENSION_SECS);
	}

	
	private long[] getSuspensionLadder(String punishmentLine) {
		String[] punishments = punishmentLine.split(",");
		long[] result = new long[punishments.length];
		for (int i=0; i<punishments.length; i++) {
			result[i] = Long.parseLong(punishments[i]);
		}
		return result;
	}	

	private void incrementDriverSuspension() {
		// The index is clamped at the last step. With the default ladder, failures 1 through 10
		// suspend for 1,1,2,4,10,30,60,120,300,600 s, and every failure after that also suspends
		// for 600 s.
		suspensionLadderIndex = Math.min(suspensionLadderIndex+1, recoverableCommunicationExceptionSuspensionLadder.length-1);
		long suspensionSecs = recoverableCommunicationExceptionSuspensionLadder[suspensionLadderIndex];
		logger.debug("Suspending for {} seconds (step {} of ladder)", suspensionSecs, suspensionLadderIndex);
		suspendForSecs(suspensionSecs);
	}

	private void suspendForSecs(long sec) {
		// Each call replaces the previous end time, counting from now. It does not extend a
		// running suspension.
		currentSupensionInSecs = sec;
		Date lastCommunicationAttemptEndTime = new Date();
		suspensionEndsAt = lastCommunicationAttemptEndTime.getTime()
				+ TimeUnit.SECONDS.toMillis(currentSupensionInSecs);
	}

	/**
	 * Cancel current suspension (if exists) and control over escalation ladder by cancelling consecutive records.
	 */
	public void clearSuspensionIfExists() {
		if (!isAnySuspensionExist()) { // there is nothing left to clear
			logger.debug("No suspension to clear");
			return;
		}
		long nextSuspensionEnd = getCurrentSuspensionEndTimestamp();
		String nextSuspensionEndStr = DatesUtils.toString(nextSuspensionEnd);
		if (isUnderSuspension()) {
			logger.debug("Cancelling suspension until: {}", nextSuspensionEndStr);
		} else {
			logger.debug("Resetting suspension ladder (latest suspension already expired {})", nextSuspensionEndStr);
		}
		// The end time becomes now, and currentSupensionInSecs becomes 0.
		suspendForSecs(0); // clear time based suspension, suspension end time is now, so isUnderSuspension will return false
		resetSuspensionLadderIndex();
	}
	
	private void resetSuspensionLadderIndex() {
		suspensionLadderIndex = -1;
	}
	
	private boolean isAnySuspensionExist() {
		// The ladder index survives an expired suspension. A failure after expiry, with no success
		// in between, keeps escalating from the previous step.
		return (suspensionLadderIndex != -1 || currentSupensionInSecs > 0); // either we have time based suspension or escalation ladder suspension
	}

	/**
	 * @return 0 if no suspension, otherwise suspension time in millis remaining
	 */
	public long getRemainingSuspensionMillis() {
		Date now = new Date();
		// When now equals the end time, the else branch returns 0, so the suspension already
		// counts as over.
		if (now.getTime() > suspensionEndsAt) {
			return 0;
		} else {
			return suspensionEndsAt - now.getTime();
		}
	}

	/**
	 * @return timestamp of current suspension end, which may already be in the past, use getRemainingSuspensionMillis() to check for an active suspension
	 */
	public long getCurrentSuspensionEndTimestamp() {
		return suspensionEndsAt;
	}

	public void setProtocol(DriverType driverType) {
		// Only the name changes. The ladder loaded in the constructor is kept.
		this.protocolName = driverType.toString();
	}

	/**
	 * Check if there was a successful communication in the given time window.
	 * 
	 * @param protocolInUseDurationInMilis time window in which we check for successful communication.
	 * @return true if there was at least one successful attempt in the given time window, otherwise false.
	 */
	public boolean hasSuccessfullyConnectedInMilis(long protocolInUseDurationInMilis) {
		return history.hasSuccessfullyConnectedInMilis(protocolInUseDurationInMilis);
	}

	/**
	 * 
	 * @return true if under suspension and last exception of communication is of a {@code BaseBadCredentialsException} or one of it's implementers.
	 */
	public boolean isSuspendedDueToCredentials() {
		return isLatestExceptionInstanceOf(BaseBadCredentialsException.class);
	}
	
	public boolean isSuspendedDueToToolsNotRunning() {	
		return isLatestExceptionInstanceOf(ToolsNotRunningOnMachineException.class);
	}
	
	public boolean isSuspendedDueToLongPollConnectionUnavailableException() {
		return isLatestExceptionInstanceOf(LongPollConnectionUnavailableException.class);
	}
	
	public boolean isSuspendedDueToWaitingForConnectorToStartConnection() {
		return isLatestExceptionInstanceOf(WaitForCommunicationFromConnectorException.class);
	}

	public Date getLatestExceptionDate() {
		return history.getLatestExceptionDate();
	}
	
	public Exception lastDriverException() {
		return history.getLatestException();
	}

	/**
	 * @return true if a suspension is in place and the latest exception is of the given class, otherwise false
	 */
	private boolean isLatestExceptionInstanceOf(Class<? extends Exception> exceptionClass) {
		// This returns false once the suspension expires, even if the latest exception still
		// matches.
		return isUnderSuspension() && exceptionClass.isInstance(history.getLatestException());
	}

}
