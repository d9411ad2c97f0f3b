/*
 * Holds per-group figures for a predictive patching summary: name, id, applicable count, count
 * needing attention and success rate. setName and setId return this so they can be chained, while
 * the other setters return void. Groups sort by name ignoring case.
 */
package com.branovia.patchgovernance.dtos.predictivepatching;

public class PredictivePatchingGroupDto implements Comparable<PredictivePatchingGroupDto> {

    private String name;
    private long id;

    /**
     * These three fields are public as well as having getters and setters, so other code can write
     * them directly without going through the setters.
     */
    public int applicableNum;
    public int requireAttentionNum;
    public float successRate;

    public String getName() {
        return name;
    }

    public PredictivePatchingGroupDto setName(final String name) {
        this.name = name;
        return this;
    }

    public long getId() {
        return id;
    }

    public PredictivePatchingGroupDto setId(final long id) {
        this.id = id;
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
    public int compareTo(PredictivePatchingGroupDto o) {
        // Orders by name ignoring case; a null name throws NullPointerException, and names equal
        // apart from case compare as 0.
        return this.name.compareToIgnoreCase(o.name);
    }
}
