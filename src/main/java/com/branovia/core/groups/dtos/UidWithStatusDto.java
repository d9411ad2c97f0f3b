/*
 * Holds one identifier with an optional group status and message. Jackson leaves out null fields
 * when writing it, and each setter returns the instance so calls can be chained.
 */
package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.branovia.model.GroupStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UidWithStatusDto {
    /**
     * Unlike status and message, uid has package access, so code in the same package can read or
     * write it without the accessors.
     */
    String uid;
    private GroupStatus status;
    private String message;

    public String getUid() {
        return uid;
    }

    public UidWithStatusDto setUid(String uid) {
        this.uid = uid;
        return this;
    }


    public GroupStatus getStatus() {
        return status;
    }

    public UidWithStatusDto setStatus(GroupStatus status) {
        this.status = status;
        return this;
    }


    public String getMessage() {
        return message;
    }

    public UidWithStatusDto setMessage(String message) {
        this.message = message;
        return this;
    }

}
