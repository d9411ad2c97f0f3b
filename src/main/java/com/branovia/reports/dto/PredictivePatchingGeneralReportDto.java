/*
 * One general predictive-patching row: the OS and group lists it covers, a success rate, endpoint
 * counts and a patch count, with plain getters and void setters.
 */
package com.branovia.reports.dto;

import java.util.List;

public class PredictivePatchingGeneralReportDto {

    private List<String> os;
    private List<String> groups;
    private float successRate;
    private int applicableEps;
    /**
     * A long, wider than the int endpoint counts beside it.
     */
    private long applicablePatches;
    /**
     * This spelling, requreAttentionEps, carries through the getter and setter and differs from
     * requireAttentionEps in the aggregated row, so code copying between them must use each name
     * as written.
     */
    private int requreAttentionEps;

    public List<String> getOs() {
        return os;
    }

    public void setOs(List<String> os) {
        this.os = os;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public float getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(float successRate) {
        this.successRate = successRate;
    }

    public int getApplicableEps() {
        return applicableEps;
    }

    public void setApplicableEps(int applicableEps) {
        this.applicableEps = applicableEps;
    }

    public long getApplicablePatches() {
        return applicablePatches;
    }

    public void setApplicablePatches(long applicablePatches) {
        this.applicablePatches = applicablePatches;
    }

    public int getRequreAttentionEps() {
        return requreAttentionEps;
    }

    public void setRequreAttentionEps(int requreAttentionEps) {
        this.requreAttentionEps = requreAttentionEps;
    }
}
