package com.branovia.patchgovernance.dtos.wsus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One update of a computer's WSUS update summary: the update's id and its state on the computer.
 * Keys are lowercase, like the enclosing UpdateSummaryPerComputer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsComputerUpdateItem {
    @JsonProperty("updateId")
    private String updateId;
    @JsonProperty("status")
    private String status;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
