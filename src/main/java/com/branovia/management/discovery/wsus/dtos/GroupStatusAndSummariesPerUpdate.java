/*
 * Pairs one UpdateId with the per-group results for that update.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GroupStatusAndSummariesPerUpdate {

    @JsonProperty("UpdateId")
    private String updateId;
    /**
     * Despite the field name updates, this list is read from the Groups key, and each entry is a
     * GroupUpdateItem carrying one group's counts.
     */
    @JsonProperty("Groups")
    private List<GroupUpdateItem> updates;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public List<GroupUpdateItem> getUpdates() {
        return updates;
    }

    public void setUpdates(List<GroupUpdateItem> updates) {
        this.updates = updates;
    }
}
