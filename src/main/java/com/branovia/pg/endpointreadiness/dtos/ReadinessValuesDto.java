/*
 * Holds the values that sit beside ReadinessCriteriaDto inside EndpointReadinessDto: subscription
 * presence, a numeric version, an execution policy string, two WSUS-related flags, a URL, and the
 * repositories found, each as a ReadinessRepoDto. All fields are nullable, and every setter
 * returns this so calls can be chained.
 */
package com.branovia.pg.endpointreadiness.dtos;

import java.util.Collection;

public class ReadinessValuesDto {

    private Boolean hasSubscription;
    /**
     * Integer, so a missing version is null. Comparing it with < or > unboxes it and throws
     * NullPointerException when it is null.
     */
    private Integer psVersion;
    private String psExecPolicy;
    private Boolean wsusAutomaticUpdates;
    private Boolean hasUpdateServiceLocation;
    private String wsusUrl;
    private Collection<ReadinessRepoDto> repositories;

    public Boolean isHasSubscription() {
        return hasSubscription;
    }

    public ReadinessValuesDto setHasSubscription(Boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
        return this;
    }

    public Integer getPsVersion() {
        return psVersion;
    }

    public ReadinessValuesDto setPsVersion(Integer psVersion) {
        this.psVersion = psVersion;
        return this;
    }

    public String getPsExecPolicy() {
        return psExecPolicy;
    }

    public ReadinessValuesDto setPsExecPolicy(String psExecPolicy) {
        this.psExecPolicy = psExecPolicy;
        return this;
    }

    public Boolean isWsusAutomaticUpdates() {
        return wsusAutomaticUpdates;
    }

    public ReadinessValuesDto setWsusAutomaticUpdates(Boolean wsusAutomaticUpdates) {
        this.wsusAutomaticUpdates = wsusAutomaticUpdates;
        return this;
    }

    public Boolean isHasUpdateServiceLocation() {
        return hasUpdateServiceLocation;
    }

    public ReadinessValuesDto setHasUpdateServiceLocation(Boolean hasUpdateServiceLocation) {
        this.hasUpdateServiceLocation = hasUpdateServiceLocation;
        return this;
    }

    public String getWsusUrl() {
        return wsusUrl;
    }

    public ReadinessValuesDto setWsusUrl(String wsusUrl) {
        this.wsusUrl = wsusUrl;
        return this;
    }

    public Collection<ReadinessRepoDto> getRepositories() {
        return repositories;
    }

    /**
     * Keeps the given collection reference, not a copy. Null and an empty collection are both
     * stored exactly as passed.
     */
    public ReadinessValuesDto setRepositories(Collection<ReadinessRepoDto> repositories) {
        this.repositories = repositories;
        return this;
    }
}
