package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of a WSUS group create/delete operation, as the WSUS script reports it: the action, the group name and uid, the resulting status and a message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusCrudGroupDto {

    private String action;
    private String name;
    private String uid;
    private String status;
    private String message;

    public String getAction() {
        return action;
    }

    public WsusCrudGroupDto setAction(String action) {
        this.action = action;
        return this;
    }

    public String getName() {
        return name;
    }

    public WsusCrudGroupDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public WsusCrudGroupDto setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public WsusCrudGroupDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public WsusCrudGroupDto setMessage(String message) {
        this.message = message;
        return this;
    }
}
