/*
 * Turns EnvInsightsCsvReportDto rows into CSV through the CustomReportUtil base, supplying the
 * file name prefix, the header and how each row is written.
 */
package com.branovia.pg.envinsights.csvreports;

import com.branovia.reports.custom.CustomReportUtil;

import java.util.Arrays;
import java.util.List;

public class EnvInsightsCsvReportUtil extends CustomReportUtil<EnvInsightsCsvReportDto> {
    public String getReportNamePrefix() {
        return "Environment_Insights";
    }


    @Override
    public void writeObject(StringBuilder bld, EnvInsightsCsvReportDto dto) {
        // Values are appended in the same order as getHeader's columns.
        appendObject(bld,dto.getCritical());
        appendObject(bld,dto.getText());
        appendObject(bld,dto.getReportName());
    }


    public List<String> getHeader() {
        return Arrays.asList("Criticality", "Insight", "Report");
    }
}
