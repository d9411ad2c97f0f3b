/*
 * Writes rows that are already string arrays: the name prefix and header are fixed at construction
 * and returned as given. Each array element becomes one quoted cell in array order, and null
 * elements are written as empty cells.
 */
package com.branovia.reports.custom;

import java.util.List;

public class CustomStringArrReportUtil extends CustomReportUtil<String[]> {
    private final String reportNamePrefix;
    private final List<String> header;

    public CustomStringArrReportUtil(final String reportNamePrefix, final List<String> header) {
        this.reportNamePrefix = reportNamePrefix;
        this.header = header;
    }

    @Override
    public String getReportNamePrefix() {
        return reportNamePrefix;
    }

    @Override
    public List<String> getHeader() {
        return header;
    }

    @Override
    public void writeObject(StringBuilder bld, final String[] data) {
        for (String d : data) {
            appendObject(bld, d);
        }
    }
}
