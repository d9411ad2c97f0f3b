package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The WSUS group operations of one client-targeted computer: the groups to assign it to and to
 * unassign it from. Sent to the endpoint as JSON and read back with the overall status, message
 * and per-group statuses.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientGroupOperationsDto {
    @JsonProperty("uid")
    private String uid;

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("assign")
    private Collection<UidWithStatusDto> assign = new ArrayList<>();

    @JsonProperty("unassign")
    private Collection<UidWithStatusDto> unassign = new ArrayList<>();

    /**
     * Fills assign and unassign from a map keyed "assign"/"unassign" holding group uids.
     */
    public ClientGroupOperationsDto setOperationsDtoFromMap(Map<String, List<String>> operationsMap) {
        assign = toUids(operationsMap.get("assign"));
        unassign = toUids(operationsMap.get("unassign"));
        return this;
    }

    private static Collection<UidWithStatusDto> toUids(List<String> uids) {
        return uids == null ? new ArrayList<>()
                : uids.stream().map(uid -> new UidWithStatusDto().setUid(uid)).collect(Collectors.toList());
    }

    public String getUid() {
        return uid;
    }

    public ClientGroupOperationsDto setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public ClientGroupOperationsDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ClientGroupOperationsDto setMessage(String message) {
        this.message = message;
        return this;
    }

    public Collection<UidWithStatusDto> getAssign() {
        return assign;
    }

    public ClientGroupOperationsDto setAssign(Collection<UidWithStatusDto> assign) {
        this.assign = assign;
        return this;
    }

    public Collection<UidWithStatusDto> getUnassign() {
        return unassign;
    }

    public ClientGroupOperationsDto setUnassign(Collection<UidWithStatusDto> unassign) {
        this.unassign = unassign;
        return this;
    }
}
