/*
 * Histogram payload: bins holds the bin edges and values the count per bin; as
 * AbstractReportCalculation builds it, bins has one more entry than values.
 */
package com.branovia.pg.envinsights.dtos;

import java.util.List;

public class ReportGraphDataDto {
    List<Double> values;
    List<Object> bins;

    public List<Double> getValues() {
        return values;
    }

    public ReportGraphDataDto setValues(List<Double> values) {
        this.values = values;
        return this;
    }

    public List<Object> getBins() {
        return bins;
    }

    public ReportGraphDataDto setBins(List<Object> bins) {
        this.bins = bins;
        return this;
    }

}
