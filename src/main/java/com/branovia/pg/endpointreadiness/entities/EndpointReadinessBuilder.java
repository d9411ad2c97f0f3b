/*
 * Contract for creating per-OS readiness builders for an endpoint server, reading enabled
 * repository settings and single readiness settings, and merging a freshly built readiness or
 * repository into an existing one.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;

import java.util.List;

public interface EndpointReadinessBuilder {

    EndpointReadinessWindowsBuilder newForWindows(EndpointServer endpointServer, boolean useWsus);
    EndpointReadinessLinuxBuilder newForLinux(EndpointServer endpointServer);
    EndpointReadinessSolarisAixBuilder newForSolarisAndAix(EndpointServer endpointServer);
    List<EndpointRdySettingsRepo> getEnabledConfiguredRepos(OsName osName, List<String> endpointIps);
    /**
     * Returns whether target was modified; copyRepositories decides whether the repository list is
     * carried over too.
     */
    boolean copyReadiness(EndpointReadiness source, EndpointReadiness target, boolean copyRepositories);
    boolean copyRepository(EndpointRepository source, EndpointRepository target);
    Object getSetting(ReadinessSettingsService.Properties propertyName);

}
