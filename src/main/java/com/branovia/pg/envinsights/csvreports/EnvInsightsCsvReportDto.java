/*
 * Holds one row of the environment-insights CSV, with setters that return this for chaining. Each
 * row has a critical flag, the insight text and its report name. EnvInsightsCsvRequestData filters
 * and sorts these rows, and EnvInsightsCsvReportUtil writes them.
 */
package com.branovia.pg.envinsights.csvreports;

public class EnvInsightsCsvReportDto {
    private boolean critical;
    private String text;
    private String reportName;

    public EnvInsightsCsvReportDto setCritical(boolean critical) {
        this.critical = critical;
        return this;
    }

    public boolean getCritical() {
        return critical;
    }

    public String getText() {
        return text;
    }

    public EnvInsightsCsvReportDto setText(String text) {
        this.text = text;
        return this;
    }


    public EnvInsightsCsvReportDto setReportName(String reportName) {
        this.reportName = reportName;
        return this;
    }

    public String getReportName() {
        return reportName;
    }

}
