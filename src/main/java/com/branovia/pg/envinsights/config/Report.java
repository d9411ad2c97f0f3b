package com.branovia.pg.envinsights.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Configuration entry for one environment insights report: its chart type, the filters it
 * offers and its insights. Setters return this so a report can be built in a single chained
 * expression.
 */
public class Report {
    private int id;
    @JsonProperty("report_name")
    private String reportName;
    private String type;
    private Map<String, Object> filters;
    private List<Insight> insights;

    public int getId() {
        return id;
    }

    public Report setId(int id) {
        this.id = id;
        return this;
    }

    public String getReportName() {
        return reportName;
    }

    public Report setReportName(String reportName) {
        this.reportName = reportName;
        return this;
    }

    public String getType() {
        return type;
    }

    public Report setType(String type) {
        this.type = type;
        return this;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }

    public Report setFilters(Map<String, Object> filters) {
        this.filters = filters;
        return this;
    }

    public List<Insight> getInsights() {
        return insights;
    }

    public Report setInsights(List<Insight> insights) {
        this.insights = insights;
        return this;
    }
}
