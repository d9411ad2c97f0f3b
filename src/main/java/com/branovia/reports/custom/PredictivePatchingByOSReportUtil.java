/*
 * Sets the file prefix and header for the predictive patching report grouped by operating system;
 * sorting and row writing come from the shared base class.
 */
package com.branovia.reports.custom;

import java.util.Arrays;
import java.util.List;

public class PredictivePatchingByOSReportUtil extends PredictivePatchingAggregatedReportUtil {

    public PredictivePatchingByOSReportUtil(String sort) {
        super(sort);
    }

    @Override
    public String getReportNamePrefix() {
        return "Detailed_Data_By_Operating_System";
    }

    /**
     * The first column holds each row's name, here an operating system, followed by the three
     * shared value columns.
     */
    public List<String> getHeader() {
        return Arrays.asList("Operating System", "Applicable Endpoints", "Require Attention Endpoints", "Predicted Success");
    }
}
