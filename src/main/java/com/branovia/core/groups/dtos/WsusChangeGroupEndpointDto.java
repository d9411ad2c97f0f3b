package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Endpoint DTO for the WSUS Endpoint change operations script
 */
public class WsusChangeGroupEndpointDto {
    @JsonProperty("uid")
    private String uid;

    @JsonProperty("actions")
    private List<WsusGroupActionItem> actions;

    /**
     * Gets actions
     */
    public List<WsusGroupActionItem> getActions() {
        return actions;
    }

    /**
     * Sets actions
     */
    public WsusChangeGroupEndpointDto setActions(List<WsusGroupActionItem> wsusGroupItem) {
        // Returns this for chaining; setUid returns void and cannot be chained the same way.
        actions = wsusGroupItem;
        return this;
    }

    /**
     * Gets Endpoint UID
     */
    public String getUid() {
        return uid;
    }

    /**
     * Sets Endpoint UID
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
