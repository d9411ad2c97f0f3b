package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.ApprovalStatus;

/**
 * The new approval status a CHANGE action gives to the updates its filter selects.
 */
public class UpdateSetChangeDto {

    private ApprovalStatus approvalStatus;

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }
}
