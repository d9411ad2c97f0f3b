/*
 * Holds a readiness report: an OK/ERROR status with optional error details, a set of host facts
 * such as PowerShell and WSUS settings, and a list of repository entries. Most setters return the
 * instance so a report can be built in one chained expression; the two reachability setters return
 * void and break a chain. Three timing and digest fields are kept only on the Java object, because
 * the class annotation keeps them out of JSON.
 */
package com.branovia.event.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedList;
import java.util.List;

/**
 * Jackson ignores these three properties both when writing and when reading JSON, so they are
 * absent from output and stay null on a deserialized instance.
 */
@JsonIgnoreProperties({"delay", "scriptDigest", "lastTested"})
public class PatchingReadinessDto {
    public enum Status { OK, ERROR }

    // A new instance reports OK until setStatus(Status.ERROR) is called; errorDetails stays null
    // unless set.
    private Status status = Status.OK;
    private String errorDetails;
    // The facts are boxed types, so null means the value was never set, which is distinct from
    // false or zero.
    private Boolean hasSubscription;
    private Boolean hasUpdateServiceLocation;
    private Boolean canReachMicrosoftUpdate;
    private Boolean hasMicrosoftUpdateService;
    private String psExecPolicy;
    private Integer psVersion;
    private Boolean wsusAutomaticUpdates;
    private String wsusUrl;
    // Starts as an empty list so addRepository works on a fresh instance without any setup.
    private List<SoftwareRepositoryDto> repositories = new LinkedList<>();
    private Long delay;
    private String scriptDigest;
    private Long lastTested;

    public PatchingReadinessDto setHasSubscription(Boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
        return this;
    }

    public Boolean getHasSubscription() {
        return hasSubscription;
    }

    public PatchingReadinessDto setHasUpdateServiceLocation(Boolean hasUpdateServiceLocation) {
        this.hasUpdateServiceLocation = hasUpdateServiceLocation;
        return this;
    }

    public Boolean getHasUpdateServiceLocation() {
        return hasUpdateServiceLocation;
    }

    public Boolean getCanReachMicrosoftUpdate() {
        return canReachMicrosoftUpdate;
    }

    // Returns void, unlike most setters here, so it cannot be used in a chained build.
    public void setCanReachMicrosoftUpdate(Boolean canReachMicrosoftUpdate) {
        this.canReachMicrosoftUpdate = canReachMicrosoftUpdate;
    }

    public Boolean getHasMicrosoftUpdateService() {
        return hasMicrosoftUpdateService;
    }

    // Also returns void, so it must be called as a separate statement.
    public void setHasMicrosoftUpdateService(Boolean hasMicrosoftUpdateService) {
        this.hasMicrosoftUpdateService = hasMicrosoftUpdateService;
    }

    public PatchingReadinessDto setPsExecPolicy(String psExecPolicy) {
        this.psExecPolicy = psExecPolicy;
        return this;
    }

    public String getPsExecPolicy() {
        return psExecPolicy;
    }

    public PatchingReadinessDto setPsVersion(Integer psVersion) {
        this.psVersion = psVersion;
        return this;
    }

    public Integer getPsVersion() {
        return psVersion;
    }

    public PatchingReadinessDto setWsusAutomaticUpdates(Boolean wsusAutomaticUpdates) {
        this.wsusAutomaticUpdates = wsusAutomaticUpdates;
        return this;
    }

    public Boolean getWsusAutomaticUpdates() {
        return wsusAutomaticUpdates;
    }

    public PatchingReadinessDto setWsusUrl(String wsusUrl) {
        this.wsusUrl = wsusUrl;
        return this;
    }

    public String getWsusUrl() {
        return wsusUrl;
    }

    public PatchingReadinessDto setLastTested(Long lastTested) {
        this.lastTested = lastTested;
        return this;
    }

    public Long getLastTested() {
        return lastTested;
    }

    // Appends to whichever list is held now; after setRepositories this adds into the caller's
    // list.
    public PatchingReadinessDto addRepository(SoftwareRepositoryDto repository) {
        this.repositories.add(repository);
        return this;
    }

    // Returns the held list itself, so changes made by the caller show up in this object.
    public List<SoftwareRepositoryDto> getRepositories() {
        return repositories;
    }

    // Replaces the list reference; passing null makes a later addRepository throw
    // NullPointerException.
    public PatchingReadinessDto setRepositories(List<SoftwareRepositoryDto> repositories) {
        this.repositories = repositories;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public PatchingReadinessDto setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public PatchingReadinessDto setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
        return this;
    }

    public Long getDelay() {
        return delay;
    }

    public PatchingReadinessDto setDelay(Long delay) {
        this.delay = delay;
        return this;
    }

    public String getScriptDigest() {
        return scriptDigest;
    }

    public PatchingReadinessDto setScriptDigest(String scriptDigest) {
        this.scriptDigest = scriptDigest;
        return this;
    }
}
