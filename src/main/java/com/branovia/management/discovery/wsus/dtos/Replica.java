/*
 * Holds one replica record from JSON: Id goes into uid, alongside its domain name, parent server
 * id and two times. Setters here return void, unlike the chained setters of ComputersItem and
 * Group.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Replica {
    @JsonProperty("Id")
    private String uid;
    @JsonProperty("FullDomainName")
    private String fullDomainName;
    /**
     * Times are kept as String here while ComputersItem keeps its times as Long, so the two cannot
     * be compared without converting, and this class does no parsing.
     */
    @JsonProperty("LastSyncTime")
    private String lastSyncTime;
    @JsonProperty("ParentServerId")
    private String parentServerId;
    @JsonProperty("LastRollupTime")
    private String lastRollupTime;

    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFullDomainName() {
        return fullDomainName;
    }
    public void setFullDomainName(String fullDomainName) {
        this.fullDomainName = fullDomainName;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }
    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getParentServerId() {
        return parentServerId;
    }
    public void setParentServerId(String parentServerId) {
        this.parentServerId = parentServerId;
    }

    public String getLastRollupTime() {
        return lastRollupTime;
    }
    public void setLastRollupTime(String lastRollupTime) {
        this.lastRollupTime = lastRollupTime;
    }
}
