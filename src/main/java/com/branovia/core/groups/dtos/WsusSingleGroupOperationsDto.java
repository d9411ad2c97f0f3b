/*
 * Describes one group by uid, together with the UidWithStatusDto entries to assign to it and to
 * unassign from it, written by Jackson under the keys shown.
 */
package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WsusSingleGroupOperationsDto {
    @JsonProperty("uid")
    private String uid;
    @JsonProperty("assign")
    private Collection<UidWithStatusDto> assign = Collections.emptyList();
    @JsonProperty("unassign")
    private Collection<UidWithStatusDto> unassign = Collections.emptyList();

    public String getUid() {
        return uid;
    }

    public WsusSingleGroupOperationsDto setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public Collection<UidWithStatusDto> getAssign() {
        return assign;
    }

    public WsusSingleGroupOperationsDto setAssign(Collection<UidWithStatusDto> computers) {
        this.assign = computers;
        return this;
    }

    public Collection<UidWithStatusDto> getUnassign() {
        return unassign;
    }

    public WsusSingleGroupOperationsDto setUnassign(Collection<UidWithStatusDto> unassign) {
        this.unassign = unassign;
        return this;
    }

}
