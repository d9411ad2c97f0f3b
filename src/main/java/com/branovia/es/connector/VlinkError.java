/*
 * Pairs a failure exception with an Error category and turns the pair into the outward
 * AgentTaskItemFailureReason and a message. Built from an exception alone, the category comes from
 * parseException. getReason lets a CommandFailedException supply its own reason and otherwise maps
 * the category through covertErrorToReason. Equality and hashing look only at the category.
 */
package com.branovia.es.connector;

import com.branovia.es.exceptions.CommandCommunicationTimeoutException;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.exceptions.MachineBlockedByQuestionException;
import com.branovia.es.exceptions.MachineNotRunningException;
import com.branovia.es.exceptions.PackageNotFoundException;
import com.branovia.es.exceptions.ProtocolAccessSetupNetworkingException;
import com.branovia.es.exceptions.StatusNotFoundOnMachineException;
import com.branovia.es.exceptions.ToolsNotRunningOnMachineException;
import com.branovia.es.exceptions.VlinkNotFoundOnMachineException;
import com.branovia.model.shared.AgentTaskItemFailureReason;

import java.util.Objects;

/**
 * A convenience class to join the Exception with an enum that allows quick manipulation on the outer domain
 *
 */
public class VlinkError {
    /**
     * A collection of type of problems we can encounter, for outside usages
     *
     */
    public enum Error {
        OTHER,
        BAD_CREDENTIALS_FOR_GUEST,
        NO_CHANNEL,
        NO_TOOLS,
        TIME_OUT,
        DUPLICATE_COMMAND,
        VM_NOT_INITIALIZED,
        PENDING_QUESTION,
        FORCE_FAIL,
        INTERNAL_PROBLEM,
        COMMUNICATION_TIMEOUT,
        UNSUPPORTED_OS,
        MACHINE_NOT_RUNNING,
        WEB_NO_CONNECTIVITY;
    }

    private Exception cause;
    /**
     * Every constructor overwrites this default, and a null err is stored as null;
     * covertErrorToReason maps a null category to OTHER.
     */
    private Error error = Error.OTHER;

    public VlinkError(Exception e, Error err) {
        cause = e;
        error = err;
    }

    public VlinkError(Error err) {
        // With no cause, getExceptionMessage returns an empty string and getReason falls back to
        // the category mapping.
        this(null, err);
    }

    public VlinkError(Exception ex) {
        // A null exception matches none of the instanceof checks, so it gets Error.OTHER.
        this(ex, parseException(ex));
    }

    /**
     * @return internal cause as defined in the server
     */
    public Exception getCause() {
        return cause;
    }

    /**
     * Return Reason as a enum value allowed to use outside server domain
     */
    public AgentTaskItemFailureReason getReason() {
        Exception e = getCause();
        AgentTaskItemFailureReason reason;
        // The exception's own reason wins over the category, so a CommandFailedException built
        // with any Error still reports its embedded reason.
        if(e instanceof CommandFailedException) {
            reason = ((CommandFailedException) e).getFailureReason();
        } else {
            reason = covertErrorToReason(error);
        }
        return reason;
    }

    public static AgentTaskItemFailureReason covertErrorToReason(Error error) {
        if (error == null) {
            return AgentTaskItemFailureReason.OTHER;
        }
        AgentTaskItemFailureReason reason;
        // Only three categories have a specific outward reason; for example NO_TOOLS or TIME_OUT
        // both become OTHER.
        switch (error) {
            case BAD_CREDENTIALS_FOR_GUEST:
                reason = AgentTaskItemFailureReason.INVALID_CREDENTIALS;
                break;
            case UNSUPPORTED_OS:
                reason = AgentTaskItemFailureReason.UNSUPPORTED_OS;
                break;
            case MACHINE_NOT_RUNNING:
                reason = AgentTaskItemFailureReason.ENDPOINT_POWERED_OFF;
                break;
            default:
                reason = AgentTaskItemFailureReason.OTHER;
                break;
        }
        return reason;
    }

    /**
     * Returning actual error enum value
     */
    public Error getError() {
        return error;
    }

    public String getExceptionMessage() {
        Exception e = getCause();
        if (null == e) {
            return "";
        }
        String message;
        if(e instanceof CommandFailedException) {
            // A CommandFailedException uses its localized message as is, with no fallback to its
            // cause.
            message = e.getLocalizedMessage();
        } else {
            message = exceptionMessageOrInternalMessage(e);
        }
        return message;
    }

    /**
     * From a given exception, returns the matching error
     *
     * @param ex the exception to map
     */
    public static Error parseException(Exception ex) {
        // Checks run in this order and the first match returns, so an exception that is an
        // instance of several listed types gets the earliest category.
        if (ex instanceof ToolsNotRunningOnMachineException) {
            return Error.NO_TOOLS;
        }
        if (ex instanceof VlinkNotFoundOnMachineException) {
            return Error.NO_CHANNEL;
        }
        if (ex instanceof ProtocolAccessSetupNetworkingException) {
            // A networking setup failure is categorised as bad guest credentials, so getReason
            // reports INVALID_CREDENTIALS for it unless it is also a CommandFailedException.
            return Error.BAD_CREDENTIALS_FOR_GUEST;
        }
        if (ex instanceof MachineBlockedByQuestionException) {
            return Error.PENDING_QUESTION;
        }
        if (ex instanceof StatusNotFoundOnMachineException) {
            return Error.NO_CHANNEL;
        }
        if (ex instanceof CommandCommunicationTimeoutException) {
            return Error.COMMUNICATION_TIMEOUT;
        }
        if (ex instanceof LongPollConnectionUnavailableException) {
            return Error.WEB_NO_CONNECTIVITY;
        }
        if (ex instanceof PackageNotFoundException) {
            return Error.UNSUPPORTED_OS;
        }
        if (ex instanceof MachineNotRunningException) {
            return Error.MACHINE_NOT_RUNNING;
        }
        return Error.OTHER;
    }

    private static String exceptionMessageOrInternalMessage(Exception e) {
        String message = e.getMessage();
        // Falls back only one level: a null or empty message takes the direct cause's message,
        // which may itself be null.
        if ((message == null || message.length() == 0) && e.getCause() != null) {
            message = e.getCause().getMessage();
        }
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VlinkError)) {
            return false;
        }
        VlinkError that = (VlinkError) obj;
        // The cause is ignored, so two errors wrapping different exceptions with the same category
        // are equal; hashCode hashes the same single field to stay consistent.
        return (this.error == that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(error);
    }


}
