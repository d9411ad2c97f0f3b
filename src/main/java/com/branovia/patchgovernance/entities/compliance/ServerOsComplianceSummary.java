/*
 * One row of a compliance report for a single operating system: its name and family plus server
 * counts for total, exempted, pending, in-progress, failed and compliant. The counts are primitive
 * longs defaulting to 0 and are stored exactly as given, so nothing here checks that the state
 * counts add up to the total.
 */
package com.branovia.patchgovernance.entities.compliance;

import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

public class ServerOsComplianceSummary {

    private OsName os;
    private OsFamily osFamily;
    private long totalServers;
    private long exemptedServers;
    private long pendingServers;
    /**
     * Unlike the other counts this field has no "Servers" suffix, so its accessors are
     * getInProgress and setInProgress; anything mapping by property name must use that spelling.
     */
    private long inProgress;
    private long failedServers;
    private long compliantServers;

    public OsName getOs() {
        return os;
    }

    public void setOs(OsName os) {
        this.os = os;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public long getTotalServers() {
        return totalServers;
    }

    public void setTotalServers(long totalServers) {
        this.totalServers = totalServers;
    }

    public long getExemptedServers() {
        return exemptedServers;
    }

    public void setExemptedServers(long exemptedServers) {
        this.exemptedServers = exemptedServers;
    }

    public long getPendingServers() {
        return pendingServers;
    }

    public void setPendingServers(long pendingServers) {
        this.pendingServers = pendingServers;
    }

    public long getFailedServers() {
        return failedServers;
    }

    public void setFailedServers(long failedServers) {
        this.failedServers = failedServers;
    }

    public long getInProgress() {
        return inProgress;
    }

    public void setInProgress(long inProgress) {
        this.inProgress = inProgress;
    }

    public long getCompliantServers() {
        return compliantServers;
    }

    public void setCompliantServers(long compliantServers) {
        this.compliantServers = compliantServers;
    }
}
