/*
 * Holds one OS row of a predictive patching result, with its counts and success rate, and orders
 * rows by name. setName returns this for chaining, while the other setters return nothing.
 */
package com.branovia.patchgovernance.dtos.predictivepatching;

/**
 * Per-OS row of a predictive patching result. Rows sort by name, ignoring case.
 */
public class PredictivePatchingOsDto implements Comparable<PredictivePatchingOsDto> {
    private String name;
    /**
     * The three number fields are public as well as having accessors, so code can write them
     * without going through the setters.
     */
    public int applicableNum;
    public int requireAttentionNum;
    public float successRate;

    public String getName() {
        return name;
    }

    public PredictivePatchingOsDto setName(final String name) {
        this.name = name;
        return this;
    }

    public int getApplicableNum() {
        return applicableNum;
    }

    public void setApplicableNum(int applicableNum) {
        this.applicableNum = applicableNum;
    }

    public int getRequireAttentionNum() {
        return requireAttentionNum;
    }

    public void setRequireAttentionNum(int requireAttentionNum) {
        this.requireAttentionNum = requireAttentionNum;
    }

    public float getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(float successRate) {
        this.successRate = successRate;
    }

    @Override
    public int compareTo(PredictivePatchingOsDto o) {
        // Both names must be non-null or this throws NullPointerException; names differing only in
        // case compare as 0, so a sorted set keeps just one of them.
        return name.compareToIgnoreCase(o.name);
    }
}
