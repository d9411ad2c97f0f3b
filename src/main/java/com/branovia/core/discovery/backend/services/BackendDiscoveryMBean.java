/*
 * Exposes two JMX operations: one starts a discovery for backends named in a comma-separated list,
 * and one reads a discovery's status. Both delegate to BackendDiscoveryService under the system
 * user's identity.
 */
package com.branovia.core.discovery.backend.services;

import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource("com.branovia.jmx:name=BackendDiscovery")
public class BackendDiscoveryMBean {

    @Autowired
    private BackendService backendService;
    @Autowired
    private BackendDiscoveryService discoveryService;
    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;

    @ManagedOperation
    public Long runDiscovery(final String backendNames) {
        return loginTemplate.invokeSecured(() -> {
            List<Long> ids = resolveBackends(backendNames.split(","));
            return discoveryService.createDiscovery(ids.toArray(new Long[ids.size()]));
        }, systemUserService.readSystemUser());

    }

    @ManagedOperation
    public String getDiscoveryStatus(final long discoveryId) {
        // Returns the enum constant's name, such as COMPLETED, as a plain string for JMX clients.
        return loginTemplate.<DiscoveryStatus>invokeSecured(() -> discoveryService.readDiscoveryStatus(discoveryId), systemUserService.readSystemUser()).name();
    }

    private List<Long> resolveBackends(String ... names) {
        List<Long> ids = new ArrayList<>();
        for (String name : names) {
            Backend backend = backendService.readByName(name.trim());
            Validate.notNull(backend, "Unknown backend: " + name);
            ids.add(backend.getId());
        }
        return ids;
    }
}
