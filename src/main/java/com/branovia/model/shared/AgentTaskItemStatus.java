/*
 * Lifecycle states of one agent task item, with helpers that split the states into finished and
 * open ones and that map a process exit code to a result.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum AgentTaskItemStatus {
    @EnumValueQueryField(name = "UNKNOWN")
    UNKNOWN, @EnumValueQueryField(name = "QUEUED")
    QUEUED,
    @EnumValueQueryField(name = "DONE")
    DONE,
    @EnumValueQueryField(name = "FAILED")
    FAILED,
    @EnumValueQueryField(name = "CANCELLED")
    CANCELLED, @EnumValueQueryField(name = "PENDING_APPROVAL")
    PENDING_APPROVAL,
    @EnumValueQueryField(name = "SCHEDULED")
    SCHEDULED;

    public boolean isFinished() {
        // Finished means DONE, FAILED or CANCELLED. Because the check lists the open states, a
        // newly added constant counts as finished unless it is added here.
        return !equals(UNKNOWN) && !equals(QUEUED)  && !equals(PENDING_APPROVAL) && !equals(SCHEDULED);
    }

    public boolean isFailedOrCanceled() {
        return equals(FAILED) || equals(CANCELLED);
    }

    /**
     * Only exit code 0 gives DONE; any other value, including a negative one, gives FAILED.
     */
    public static AgentTaskItemStatus fromExitcode(long exitCode) {
        if (exitCode == 0) {
            return DONE;
        }
        return FAILED;
    }

}
