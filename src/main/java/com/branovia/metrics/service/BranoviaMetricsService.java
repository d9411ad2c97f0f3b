/*
 * Contract for reaching the metric registry and the collected time-series metrics.
 */
package com.branovia.metrics.service;

import com.codahale.metrics.MetricRegistry;
import com.branovia.metrics.collected.CollectedMetrics;

public interface BranoviaMetricsService {
    public MetricRegistry getMetricRegistry();
    public CollectedMetrics getCollectedMetrics();
}
