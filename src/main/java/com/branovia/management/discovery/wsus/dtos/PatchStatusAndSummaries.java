/*
 * Lists, for the group named by GroupId, each update as an UpdatesItem pairing an UpdateId with
 * its approval status string. It is the reverse of GroupStatusAndSummariesPerUpdate, which keys by
 * update and lists groups.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PatchStatusAndSummaries {

    @JsonProperty("GroupId")
    private String groupId;
    @JsonProperty("Updates")
    private List<UpdatesItem> updates;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<UpdatesItem> getUpdates() {
        return updates;
    }

    public void setUpdates(List<UpdatesItem> updates) {
        this.updates = updates;
    }
}
