/*
 * Sets the file prefix and header for the predictive patching report grouped by endpoint group;
 * sorting and row writing come from the shared base class.
 */
package com.branovia.reports.custom;

import java.util.Arrays;
import java.util.List;

public class PredictivePatchingByGroupReportUtil extends PredictivePatchingAggregatedReportUtil {

    public PredictivePatchingByGroupReportUtil(String sort) {
        super(sort);
    }

    @Override
    public String getReportNamePrefix() {
        return "Detailed_Data_By_Endpoint_Group";
    }

    /**
     * The first column holds each row's name, here an endpoint group, followed by the three shared
     * value columns.
     */
    public List<String> getHeader() {
        return Arrays.asList("Endpoint Group", "Applicable Endpoints", "Require Attention Endpoints", "Predicted Success");
    }
}
