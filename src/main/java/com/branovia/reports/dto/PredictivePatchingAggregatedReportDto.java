/*
 * One aggregated predictive-patching row identified by name; ReportUtil takes lists of this type
 * in both its by-OS and by-group builders. Counts are ints and successRate is a float, all
 * defaulting to 0, and the setters return void.
 */
package com.branovia.reports.dto;

public class PredictivePatchingAggregatedReportDto {
    private String name;
    private int applicableEps;
    private int requireAttentionEps;
    private float successRate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getApplicableEps() {
        return applicableEps;
    }

    public void setApplicableEps(int applicableEps) {
        this.applicableEps = applicableEps;
    }

    public int getRequireAttentionEps() {
        return requireAttentionEps;
    }

    public void setRequireAttentionEps(int requireAttentionEps) {
        this.requireAttentionEps = requireAttentionEps;
    }

    public float getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(float successRate) {
        this.successRate = successRate;
    }
}
