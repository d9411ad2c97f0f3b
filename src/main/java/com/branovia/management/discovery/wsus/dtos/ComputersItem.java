/*
 * Holds one computer record bound from JSON, with each field tied to a capitalized key by
 * @JsonProperty, so renaming a Java field leaves the JSON key unchanged. Setters return this so
 * calls can be chained, as in new ComputersItem().setUid(a).setOsFamily(b). Items of this type
 * fill the Computers list of PgComputersAndGroups, whose TargetingMode enum types one of the
 * fields here.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ComputersItem {
    /**
     * The JSON key Id lands in uid, so code reading this object must call getUid; no member is
     * named id.
     */
    @JsonProperty("Id")
    private String uid;
    /**
     * This is a list, so one computer can carry several values from GroupId, even though the key
     * name is singular.
     */
    @JsonProperty("GroupId")
    private List<String> groupId;
    @JsonProperty("IPAddress")
    private String iPAddress;
    @JsonProperty("OSDescription")
    private String osDescription;
    @JsonProperty("FullDomainName")
    private String fullDomainName;
    @JsonProperty("OSFamily")
    private String osFamily;
    @JsonProperty("OSArchitecture")
    private String osArchitecture;
    /**
     * The three time fields are boxed Long, so a missing or null key leaves them null rather than
     * zero, and unboxing one without a check throws NullPointerException.
     */
    @JsonProperty("LastReportedStatusTime")
    private Long lastReportedStatusTime;
    @JsonProperty("LastSyncTime")
    private Long lastSyncTime;

    @JsonProperty("LastSyncResult")
    private String lastSyncResult;
    @JsonProperty("LastReportedInventoryTime")
    private Long lastReportedInventoryTime;
    @JsonProperty("ParentServerId")
    private String parentServerUid;
    /**
     * Bound by Jackson's default enum handling, which matches the JSON string against the constant
     * names Client and Server; any other text fails to bind unless the mapper is set up otherwise.
     */
    @JsonProperty("TargetingMode")
    private PgComputersAndGroups.TargetingMode targetingMode;

    public String getFullDomainName() {
        return fullDomainName;
    }

    public ComputersItem setFullDomainName(String fullDomainName) {
        this.fullDomainName = fullDomainName;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes show up in this
     * object; the setter keeps the caller's list the same way.
     */
    public List<String> getGroupId() {
        return groupId;
    }

    public ComputersItem setGroupId(List<String> groupId) {
        this.groupId = groupId;
        return this;
    }

    public Long getLastReportedStatusTime() {
        return lastReportedStatusTime;
    }

    public ComputersItem setLastReportedStatusTime(Long lastReportedStatusTime) {
        this.lastReportedStatusTime = lastReportedStatusTime;
        return this;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public ComputersItem setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public Long getLastReportedInventoryTime() {
        return lastReportedInventoryTime;
    }

    public ComputersItem setLastReportedInventoryTime(Long lastReportedInventoryTime) {
        this.lastReportedInventoryTime = lastReportedInventoryTime;
        return this;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public ComputersItem setOsFamily(String osFamily) {
        this.osFamily = osFamily;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public ComputersItem setUid(String uid) {
        this.uid = uid;
        return this;
    }

    /**
     * The accessors are spelled getiPAddress and setiPAddress to follow the field name iPAddress,
     * while the JSON key stays IPAddress.
     */
    public String getiPAddress() {
        return iPAddress;
    }

    public ComputersItem setiPAddress(String iPAddress) {
        this.iPAddress = iPAddress;
        return this;
    }

    public String getOsDescription() {
        return osDescription;
    }

    public ComputersItem setOsDescription(String osDescription) {
        this.osDescription = osDescription;
        return this;
    }

    public String getLastSyncResult() {
        return lastSyncResult;
    }

    public ComputersItem setLastSyncResult(String lastSyncResult) {
        this.lastSyncResult = lastSyncResult;
        return this;
    }

    public String getOsArchitecture() {
        return osArchitecture;
    }

    public ComputersItem setOsArchitecture(String osArchitecture) {
        this.osArchitecture = osArchitecture;
        return this;
    }

    public String getParentServerUid() {
        return parentServerUid;
    }

    public ComputersItem setParentServerUid(String parentServerUid) {
        this.parentServerUid = parentServerUid;
        return this;
    }

    public PgComputersAndGroups.TargetingMode getTargetingMode() {
        return targetingMode;
    }

    public ComputersItem setTargetingMode(PgComputersAndGroups.TargetingMode targetingMode) {
        this.targetingMode = targetingMode;
        return this;
    }
}
