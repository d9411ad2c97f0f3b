/*
 * Exposes two JMX operations that return a whole CSV discovery report as text. One takes a
 * discovery ID, and the other takes a comma-separated list of backend names that the backend
 * service resolves to IDs. Both delegate generation to the report service and close the returned
 * stream after reading it.
 */
package com.branovia.core.discovery.reports.services;

import com.google.common.net.MediaType;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * An MBean exposing discovery reports in CSV format over JMX.
 */
@Component
@ManagedResource("com.branovia.jmx:name=BackendDiscoveryReport")
public class DiscoveryReportMBean {

    @Autowired
    private DiscoveryReportService reportService;

    @Autowired
    private BackendService backendService;

    @ManagedOperation
    public String getReportByDiscovery(long discoveryId) throws Exception {
        try (InputStream report = reportService.readByDiscoveryId(MediaType.CSV_UTF_8, discoveryId);) {
            // Decoded with the platform default charset, which is the same charset used when the
            // report bytes were produced.
            return IOUtils.toString(report);
        }
    }

    @ManagedOperation
    public String getReportByBackends(String backendNames) throws Exception {
        try (InputStream report = reportService.readByBackendIds(MediaType.CSV_UTF_8, resolveBackendIds(backendNames));) {
            return IOUtils.toString(report);
        }
    }
    
    private Long[] resolveBackendIds(String backendNames) {
        List<Long> ids = new ArrayList<Long>();
        
        // Each name is trimmed, so "alpha, beta" looks up "alpha" and "beta"; the first unknown
        // name aborts the whole request.
        for (String backendName : backendNames.split(",")) {
            Backend backend = backendService.readByName(backendName.trim());
            if(backend != null) {
                ids.add(backend.getId());
            } else {
                throw new IllegalArgumentException("Unknown backend '" + backendName + "'");
            }
        }
        
        return ids.toArray(new Long[ids.size()]);
    }

    
}
