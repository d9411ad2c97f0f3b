/*
 * Carries one endpoint row for the missing-updates report: its identity and group fields plus a
 * list of missing updates, each a nested MissingUpdateReportDto. Every setter returns the object
 * it changed, so a row can be filled in one chained expression.
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;

/**
 * One endpoint of the computer missing updates report with its missing updates.
 */
public class ComputerMissingUpdatesReportDto {

    private String epName;
    private String ips;
    private String fullDomainName;
    private String groupName;
    /**
     * Stored by reference exactly as passed to setUpdates, with no copy, so later changes to the
     * caller's list show up here; null until set.
     */
    private List<MissingUpdateReportDto> updates;

    public String getEpName() {
        return epName;
    }

    public ComputerMissingUpdatesReportDto setEpName(String epName) {
        this.epName = epName;
        return this;
    }

    public String getIps() {
        return ips;
    }

    public ComputerMissingUpdatesReportDto setIps(String ips) {
        this.ips = ips;
        return this;
    }

    public String getFullDomainName() {
        return fullDomainName;
    }

    public ComputerMissingUpdatesReportDto setFullDomainName(String fullDomainName) {
        this.fullDomainName = fullDomainName;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public ComputerMissingUpdatesReportDto setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public List<MissingUpdateReportDto> getUpdates() {
        return updates;
    }

    public ComputerMissingUpdatesReportDto setUpdates(List<MissingUpdateReportDto> updates) {
        this.updates = updates;
        return this;
    }

    /**
     * One missing update of the endpoint.
     */
    public static class MissingUpdateReportDto {
        private String updateUid;
        private String title;
        /**
         * os is a list of strings kept by reference as setOs receives it, so one update row can
         * carry several values.
         */
        private List<String> os;
        private String severity;
        private String category;
        /**
         * creationTime is a mutable java.util.Date held by reference; changing that Date object
         * after setCreationTime also changes this row.
         */
        private Date creationTime;

        public String getUpdateUid() {
            return updateUid;
        }

        /**
         * Setters on the nested class return MissingUpdateReportDto, so a chain started on an
         * update cannot continue with the outer row's setters.
         */
        public MissingUpdateReportDto setUpdateUid(String updateUid) {
            this.updateUid = updateUid;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public MissingUpdateReportDto setTitle(String title) {
            this.title = title;
            return this;
        }

        public List<String> getOs() {
            return os;
        }

        public MissingUpdateReportDto setOs(List<String> os) {
            this.os = os;
            return this;
        }

        public String getSeverity() {
            return severity;
        }

        public MissingUpdateReportDto setSeverity(String severity) {
            this.severity = severity;
            return this;
        }

        public String getCategory() {
            return category;
        }

        public MissingUpdateReportDto setCategory(String category) {
            this.category = category;
            return this;
        }

        public Date getCreationTime() {
            return creationTime;
        }

        public MissingUpdateReportDto setCreationTime(Date creationTime) {
            this.creationTime = creationTime;
            return this;
        }
    }
}
