/*
 * Carries one endpoint row of the predictive patching exemptions report, with setters that each
 * return this for chaining.
 */
package com.branovia.reports.dto;

import java.util.List;

/**
 * One endpoint of the predictive patching exemptions report with its groups, OS and exemptions.
 */
public class PredictivePatchingExemptionsReportDto {

    private String epName;
    /**
     * groups and exemptions are lists stored by reference as passed, while os is a single String;
     * all are null until set.
     */
    private List<String> groups;
    private String os;
    private List<String> exemptions;

    public String getEpName() {
        return epName;
    }

    public PredictivePatchingExemptionsReportDto setEpName(String epName) {
        this.epName = epName;
        return this;
    }

    public List<String> getGroups() {
        return groups;
    }

    public PredictivePatchingExemptionsReportDto setGroups(List<String> groups) {
        this.groups = groups;
        return this;
    }

    public String getOs() {
        return os;
    }

    public PredictivePatchingExemptionsReportDto setOs(String os) {
        this.os = os;
        return this;
    }

    public List<String> getExemptions() {
        return exemptions;
    }

    /**
     * setExemptions replaces the whole list; no method here adds a single exemption to the
     * existing list.
     */
    public PredictivePatchingExemptionsReportDto setExemptions(List<String> exemptions) {
        this.exemptions = exemptions;
        return this;
    }
}
