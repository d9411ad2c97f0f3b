/*
 * Spring service that hands out the registry and the collected metrics of the injected metrics
 * holder. Each call runs in a transaction and requires the MANAGE_DISCOVERY_SOURCE authority.
 */
package com.branovia.metrics.service;

import com.codahale.metrics.MetricRegistry;
import com.branovia.metrics.BranoviaMetrics;
import com.branovia.metrics.collected.CollectedMetrics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BranoviaMetricsServiceImpl implements BranoviaMetricsService {

    @Autowired
    BranoviaMetrics branoviaMetrics;

    /**
     * When method security is enabled, the authority check runs before the body.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    public MetricRegistry getMetricRegistry() {
        return branoviaMetrics.getMetricRegistry();
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    public CollectedMetrics getCollectedMetrics() {
        return branoviaMetrics.getCollectedMetrics();
    }
}
