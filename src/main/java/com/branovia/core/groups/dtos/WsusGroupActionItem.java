package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One group action ("assign"/"unassign" a group uid) of the WSUS endpoint change operations script.
 */
public class WsusGroupActionItem {

    @JsonProperty("action")
    private String action;
    @JsonProperty("uid")
    private String uid;

    public String getAction() {
        return action;
    }

    public WsusGroupActionItem setAction(String action) {
        this.action = action;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public WsusGroupActionItem setUid(String uid) {
        this.uid = uid;
        return this;
    }
}
