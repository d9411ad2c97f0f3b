/*
 * Holds what an endpoint reports: a list of updates and a list of packages. When reading JSON, the
 * updates list is filled from either the key Updates or the key Advisories, and the packages list
 * comes from the key Packages. Both lists are stored and returned as given.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EndpointInstallationState {
    /**
     * JsonAlias only widens which keys are accepted on input. If both keys appear in one object,
     * the later one read wins.
     */
    @JsonAlias({"Updates","Advisories"})
    private List<EndpointUpdatesDto> updates;

    @JsonProperty("Packages")
    private List<EndpointPackageDto> packages;

    public List<EndpointUpdatesDto> getUpdates() {
        return updates;
    }

    public EndpointInstallationState setUpdates(List<EndpointUpdatesDto> updates) {
        this.updates = updates;
        return this;
    }

    public List<EndpointPackageDto> getPackages() {
        return packages;
    }

    public EndpointInstallationState setPackages(List<EndpointPackageDto> packages) {
        this.packages = packages;
        return this;
    }
}
