/*
 * Ties a computerId to its list of WindowsComputerUpdateItem entries from another package; both
 * keys are lowercase, so JSON spelled ComputerId or Updates would not bind to these fields under
 * Jackson's default case-sensitive matching.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;

import java.util.List;

public class UpdateSummaryPerComputer {
    @JsonProperty("computerId")
    private String computerId;
    @JsonProperty("updates")
    private List<WindowsComputerUpdateItem> updates;

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public List<WindowsComputerUpdateItem> getUpdates() {
        return updates;
    }

    public void setUpdates(List<WindowsComputerUpdateItem> updates) {
        this.updates = updates;
    }
}
