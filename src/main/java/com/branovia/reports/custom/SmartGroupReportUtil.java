/*
 * Writes the smart-groups report, with nine cells per group that match the nine titles from
 * getHeader. Each row is built through the builder returned by the record's initBuilding, which
 * receives one property getter per column. Nothing is appended here through appendObject.
 */
package com.branovia.reports.custom;

import com.branovia.reports.dto.SmartGroupReportDto;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SmartGroupReportUtil extends CustomReportUtil<SmartGroupReportDto> {

    @Override
    public String getReportNamePrefix() {
        return "Smart_Groups_Report";
    }

    public List<String> getHeader() {
        // The titles are collected into a LinkedList, a list that the caller can change in size.
        return Stream.of("Smart Group name",
                        "Smart Group description",
                        "Filters",
                        "Status",
                        "Endpoint Statuses",
                        "Support Patch Activities",
                        "Created by",
                        "Edited by",
                        "Used By").collect(Collectors.toCollection(LinkedList::new));
    }

    @Override
    public void writeObject(StringBuilder bld, SmartGroupReportDto obj) {
        // The order of the chained getters must match the header order. Adding, removing or
        // reordering a call without the same change to getHeader would shift every later column.
        obj.initBuilding(bld)
                .addPropertyValueIntoReport(SmartGroupReportDto::getName)
                .addPropertyValueIntoReport(SmartGroupReportDto::getDescription)
                .addPropertyValueIntoReport(SmartGroupReportDto::getFilters)
                .addPropertyValueIntoReport(SmartGroupReportDto::getStatus)
                .addPropertyValueIntoReport(SmartGroupReportDto::getEndpointStatuses)
                .addPropertyValueIntoReport(SmartGroupReportDto::isSupportPatchActivities)
                .addPropertyValueIntoReport(SmartGroupReportDto::getCreator)
                .addPropertyValueIntoReport(SmartGroupReportDto::getModifier)
                .addPropertyValueIntoReport(SmartGroupReportDto::getUsedBy);
    }
}
