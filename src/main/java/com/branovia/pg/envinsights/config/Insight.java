/*
 * Holds one dashboard insight: its id, the id and name of its report, its message and table text,
 * the filter values applied when it is shown, a list of call-to-action ids and a critical flag.
 * Jackson reads and writes id as "insight" and the other annotated fields under their snake_case
 * names. Every setter returns this, so Reports can build each insight in one chained expression.
 */
package com.branovia.pg.envinsights.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class Insight {
    @JsonProperty("insight")
    private int id;
    private int report;
    @JsonProperty("applied_filters")
    private Map<String, Object> appliedFilters;
    @JsonProperty("report_name")
    private String reportName;
    private String text;
    private String tableText;
    @JsonProperty("cta_list")
    private int[] ctaList;
    /**
     * Package-private with no annotation, so Jackson maps it through isCritical and setCritical
     * under the name "critical"; Reports never sets it, so it stays false there.
     */
    boolean critical;

    public boolean isCritical() {
        return critical;
    }

    public Insight setCritical(boolean critical) {
        this.critical = critical;
        return this;
    }

    public int getId() {
        return id;
    }

    public Insight setId(int id) {
        this.id = id;
        return this;
    }

    public int getReport() {
        return report;
    }

    public Insight setReport(int report) {
        this.report = report;
        return this;
    }

    public Map<String, Object> getAppliedFilters() {
        return appliedFilters;
    }

    public Insight setAppliedFilters(Map<String, Object> appliedFilters) {
        this.appliedFilters = appliedFilters;
        return this;
    }

    public String getReportName() {
        return reportName;
    }

    public Insight setReportName(String reportName) {
        this.reportName = reportName;
        return this;
    }

    public String getText() {
        return text;
    }

    public Insight setText(String text) {
        this.text = text;
        return this;
    }

    public String getTableText() {
        return tableText;
    }

    public Insight setTableText(String tableText) {
        this.tableText = tableText;
        return this;
    }

    public int[] getCtaList() {
        return ctaList;
    }

    public Insight setCtaList(int[] ctaList) {
        this.ctaList = ctaList;
        return this;
    }
}
