/*
 * Writes the general predictive-patching report as one six-cell row per record, in the same order
 * as the titles from getHeader. Formatting is handed to helpers and the percent formatter
 * inherited from CustomReportUtil.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;

import java.util.Arrays;
import java.util.List;

public class PredictivePatchingGeneralReportUtil extends CustomReportUtil<PredictivePatchingGeneralReportDto> {

    @Override
    public String getReportNamePrefix() {
        return "Predictive_Patching_General_Report";
    }

    public List<String> getHeader() {
        return Arrays.asList("Operating System", "Endpoint Groups", "Predicted patching success rate",
                "Applicable endpoints", "Applicable patches", "Endpoints require attention");
    }

    @Override
    public void writeObject(StringBuilder bld, PredictivePatchingGeneralReportDto dto) {
        // OS and group values are lists, so they go through the inherited sorted-list helper
        // rather than being joined here.
        appendSortedList(bld, dto.getOs());
        appendSortedList(bld, dto.getGroups());
        // The success rate goes through the inherited percents formatter.
        appendObject(bld, percents.format(dto.getSuccessRate()));
        appendObject(bld, dto.getApplicableEps());
        appendObject(bld, dto.getApplicablePatches());
        appendObject(bld, dto.getRequreAttentionEps());
    }
}
