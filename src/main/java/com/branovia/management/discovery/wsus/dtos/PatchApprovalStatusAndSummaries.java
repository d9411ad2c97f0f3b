/*
 * Top-level wrapper whose list, read from the lowercase key approvals, holds
 * PatchStatusAndSummaries entries, each naming a group and its updates' approval states.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PatchApprovalStatusAndSummaries {

    @JsonProperty("approvals")
    private List<PatchStatusAndSummaries> approvals;

    public List<PatchStatusAndSummaries> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<PatchStatusAndSummaries> approvals) {
        this.approvals = approvals;
    }
}
