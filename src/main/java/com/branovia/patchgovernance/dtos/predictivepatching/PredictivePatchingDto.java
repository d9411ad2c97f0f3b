/*
 * Carries the totals and breakdowns for a predictive patching summary: counts of applicable
 * patches, applicable computers and computers needing attention, a success rate, and lists per
 * computer, per group and per operating system. It has no logic of its own. Each list field stays
 * null until its setter is called, and the getters return the stored list itself, so changes made
 * through a getter show up in this object.
 */
package com.branovia.patchgovernance.dtos.predictivepatching;

import java.util.List;

public class PredictivePatchingDto {

    /**
     * A long, unlike the int computer counts, so a patch total above Integer.MAX_VALUE still fits.
     */
    private long applicablePatchesNum;
    private int applicableComputersNum;
    private int requireAttentionNum;
    /**
     * Nothing here bounds the value or fixes its scale; it is stored exactly as passed to
     * setSuccessRate.
     */
    private float successRate;

    private List<PredictivePatchingComputerDto> computers;
    private List<PredictivePatchingGroupDto> groups;
    private List<PredictivePatchingOsDto> oss;

    public long getApplicablePatchesNum() {
        return applicablePatchesNum;
    }

    public void setApplicablePatchesNum(long applicablePatchesNum) {
        this.applicablePatchesNum = applicablePatchesNum;
    }

    public int getApplicableComputersNum() {
        return applicableComputersNum;
    }

    public void setApplicableComputersNum(int applicableComputersNum) {
        this.applicableComputersNum = applicableComputersNum;
    }

    public List<PredictivePatchingComputerDto> getComputers() {
        return computers;
    }

    public void setComputers(List<PredictivePatchingComputerDto> computers) {
        this.computers = computers;
    }

    public List<PredictivePatchingGroupDto> getGroups() {
        return groups;
    }

    public void setGroups(List<PredictivePatchingGroupDto> groups) {
        this.groups = groups;
    }

    public List<PredictivePatchingOsDto> getOss() {
        return oss;
    }

    public void setOss(List<PredictivePatchingOsDto> oss) {
        this.oss = oss;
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
}
