/*
 * One step of a cycle: a computer group, a workflow and an order, plus a maintenance window id
 * that travels in JSON under the key maintenanceScheduleId. All fields are boxed and
 * package-private, so any of them may be null. Order is an Integer with no range check, and
 * sorting steps by it is up to callers.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CycleStepDto {
    Long computerGroupId;
    Long workflowId;
    Integer order;
    @JsonProperty("maintenanceScheduleId")
    Long maintenanceWindowId;

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getComputerGroupId() {
        return computerGroupId;
    }

    public void setComputerGroupId(Long computerGroupId) {
        this.computerGroupId = computerGroupId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Long getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    public void setMaintenanceWindowId(Long maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
    }
}
