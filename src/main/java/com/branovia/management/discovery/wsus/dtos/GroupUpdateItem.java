/*
 * Carries one group's status counts for an update together with that group's approval status as a
 * plain string, each bound to a capitalized JSON key. It is the element type of the Groups list in
 * GroupStatusAndSummariesPerUpdate.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupUpdateItem {

    /**
     * All counts are boxed Integer, so a key absent from the JSON stays null; adding one unboxes
     * it and throws NullPointerException, and == compares references, so check for null and
     * compare with equals or intValue.
     */
    @JsonProperty("NotApplicableCount")
    private Integer notApplicableCount;
    @JsonProperty("UnknownCount")
    private Integer unknownCount;
    @JsonProperty("GroupId")
    private String groupId;
    @JsonProperty("InstalledCount")
    private Integer installedCount;
    @JsonProperty("DownloadedCount")
    private Integer downloadedCount;
    /**
     * The approval status stays raw text, so no value check happens at bind time and whatever
     * string the JSON holds is kept.
     */
    @JsonProperty("ApprovalStatus")
    private String approvalStatus;
    @JsonProperty("NotInstalledCount")
    private Integer notInstalledCount;
    /**
     * Read into its own field from InstalledPendingRebootCount; this class does not fold it into
     * installedCount.
     */
    @JsonProperty("InstalledPendingRebootCount")
    private Integer installedPendingRebootCount;

    public Integer getNotApplicableCount() {
        return notApplicableCount;
    }

    public void setNotApplicableCount(Integer notApplicableCount) {
        this.notApplicableCount = notApplicableCount;
    }

    public Integer getUnknownCount() {
        return unknownCount;
    }

    public void setUnknownCount(Integer unknownCount) {
        this.unknownCount = unknownCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Integer getInstalledCount() {
        return installedCount;
    }

    public void setInstalledCount(Integer installedCount) {
        this.installedCount = installedCount;
    }

    public Integer getDownloadedCount() {
        return downloadedCount;
    }

    public void setDownloadedCount(Integer downloadedCount) {
        this.downloadedCount = downloadedCount;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public Integer getNotInstalledCount() {
        return notInstalledCount;
    }

    public void setNotInstalledCount(Integer notInstalledCount) {
        this.notInstalledCount = notInstalledCount;
    }

    public Integer getInstalledPendingRebootCount() {
        return installedPendingRebootCount;
    }

    public void setInstalledPendingRebootCount(Integer installedPendingRebootCount) {
        this.installedPendingRebootCount = installedPendingRebootCount;
    }
}
