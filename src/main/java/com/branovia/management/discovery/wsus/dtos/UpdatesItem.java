/*
 * Pairs one UpdateId with its approval status, both kept as raw strings; it is the element type of
 * the Updates list in PatchStatusAndSummaries, where the group is given once for all its items.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdatesItem {
    @JsonProperty("UpdateId")
    private String updateId;
    @JsonProperty("ApprovalStatus")
    private String approvalStatus;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }
}
