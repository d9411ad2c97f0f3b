/*
 * Mutable tally of remediation plans in four states: new, pending, in progress and completed. The
 * counters are primitive longs starting at 0, so an unfilled instance reports zero rather than
 * null, and nothing keeps them non-negative or consistent with each other.
 */
package com.branovia.patchgovernance.entities.compliance;

public class RemediationPlansStateCount {
    private long newRp = 0;
    private long pendingRp = 0;
    private long inProgressRp = 0;
    private long completedRp = 0;

    public long getNewRp() {
        return newRp;
    }

    public void setNewRp(long newRp) {
        this.newRp = newRp;
    }

    public long getPendingRp() {
        return pendingRp;
    }

    public void setPendingRp(long pendingRp) {
        this.pendingRp = pendingRp;
    }

    public long getCompletedRp() {
        return completedRp;
    }

    public void setCompletedRp(long completedRp) {
        this.completedRp = completedRp;
    }

    public long getInProgressRp() {
        return inProgressRp;
    }

    public void setInProgressRp(long inProgressRp) {
        this.inProgressRp = inProgressRp;
    }
}
