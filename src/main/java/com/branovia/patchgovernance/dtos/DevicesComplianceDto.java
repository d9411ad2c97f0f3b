/*
 * Holds device counts per compliance state plus a nested RequireAttentionComplianceDto breakdown,
 * with fluent setters. Every count starts at 0. No setter checks that the values are non-negative
 * or that the parts add up to totalQty. requireAttentionCompliance starts as a new instance and
 * its setter swaps null for a fresh one, so within this class it is never null.
 */
package com.branovia.patchgovernance.dtos;

public class DevicesComplianceDto {
    
    /**
     * The explicit "= 0" on these fields matches the default for int fields.
     */
    private int totalQty = 0;
    private int compliantQty = 0;
    private int nonCompliantQty = 0;
    private int suspendedQty = 0;
    private int pendingQty = 0;
    private int busyQty = 0;
    private int activeQty = 0;
    /**
     * These two have no initializer but, as int fields, still start at 0 like the others.
     */
    private int activeNonCompliantQty;
    private int requireAttentionQty;
    /**
     * Created eagerly so a new DTO can be read without a null check on the breakdown.
     */
    private RequireAttentionComplianceDto requireAttentionCompliance = new RequireAttentionComplianceDto();

    public int getActiveNonCompliantQty() {
        return activeNonCompliantQty;
    }

    public DevicesComplianceDto setActiveNonCompliantQty(int activeNonCompliantQty) {
        this.activeNonCompliantQty = activeNonCompliantQty;
        return this;
    }

    public int getCompliantQty() {
        return compliantQty;
    }

    public DevicesComplianceDto setCompliantQty(int compliantQty) {
        this.compliantQty = compliantQty;
        return this;
    }

    public int getNonCompliantQty() {
        return nonCompliantQty;
    }

    public DevicesComplianceDto setNonCompliantQty(int nonCompliantQty) {
        this.nonCompliantQty = nonCompliantQty;
        return this;
    }

    public int getTotalQty() {
        return totalQty;
    }

    public DevicesComplianceDto setTotalQty(int totalQty) {
        this.totalQty = totalQty;
        return this;
    }

    public int getSuspendedQty() {
        return suspendedQty;
    }

    public DevicesComplianceDto setSuspendedQty(int suspendedQty) {
        this.suspendedQty = suspendedQty;
        return this;
    }

    public int getPendingQty() {
        return pendingQty;
    }

    public DevicesComplianceDto setPendingQty(int pendingQty) {
        this.pendingQty = pendingQty;
        return this;
    }

    public int getBusyQty() {
        return busyQty;
    }

    public DevicesComplianceDto setBusyQty(int busyQty) {
        this.busyQty = busyQty;
        return this;
    }
    
    public int getActiveQty() {
        return activeQty;
    }

    public DevicesComplianceDto setActiveQty(int activeQty) {
        this.activeQty = activeQty;
        return this;
    }

    public int getRequireAttentionQty() {
        return requireAttentionQty;
    }

    public DevicesComplianceDto setRequireAttentionQty(int requireAttentionQty) {
        this.requireAttentionQty = requireAttentionQty;
        return this;
    }

    public RequireAttentionComplianceDto getRequireAttentionCompliance() {
        return requireAttentionCompliance;
    }

    public DevicesComplianceDto setRequireAttentionCompliance(RequireAttentionComplianceDto requireAttentionCompliance) {
        // Replaces null with an empty instance instead of storing it, e.g. passing null leaves a
        // fresh RequireAttentionComplianceDto. Callers of getRequireAttentionCompliance can
        // therefore chain into it directly.
        this.requireAttentionCompliance = requireAttentionCompliance == null ? new RequireAttentionComplianceDto():requireAttentionCompliance;
        return this;
    }
}
