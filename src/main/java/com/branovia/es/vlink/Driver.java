package com.branovia.es.vlink;

import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.RequestState;

import java.util.Date;

/**
 * A driver that executes requests and tracks its own suspension and connection state.
 */
public interface Driver {

    /**
     * Returns a NonExecutionReason to report why a request was not run.
     */
    NonExecutionReason execute(RequestState reqData, CommandCallback callback)
            throws CommandFailedOnDriverException;

    void handleExecutionSuccess();

    void handleExecutionException(RequestState reqBean, Exception executionException);

    DriverType getDriverType();

    boolean supports(ActionTypeEnum action);

    // gets whether the driver is under suspension
    boolean isUnderSuspension();

    // returns the remaining time under suspension.
    // less than or equals to zero, means the suspension has completed.
    long getRemainingSuspensionMillis();

    // returns the timestamp that the current suspension will end
    long getCurrentSuspensionEndTimestamp();

    /**
     * The timeout is in milliseconds and is measured back from now.
     */
    boolean hasSuccessfullyConnectedInTheLastMilis(long timeoutMilis);

    boolean supportsMachineType();

    void clearSuspension();

    boolean isSuspendedDueToCredentials();

    boolean isSuspendedDueToLongPollConnectionUnavailableException();

    boolean isSuspendedDueToWaitingForConnectorToStartConnection();

    Exception lastDriverException();

    Date lastDriverExceptionDate();

    boolean isSuspendedDueToToolsNotRunning();

    boolean supportsMachineState();

    Long getCommandDelay();

    /**
     * Reasons a request was not executed. The constant names are used as spelled.
     */
    enum NonExecutionReason {
        FAILED_AQUIRING_CONSTRAINT, REACHED_RATE_LIMIT
    }

}
