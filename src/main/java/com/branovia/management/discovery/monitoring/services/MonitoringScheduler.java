package com.branovia.management.discovery.monitoring.services;

import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.model.DiscoverySource;

// the service that schedules monitoring of DiscoverySources
public interface MonitoringScheduler
{
    // adds the discovery source to the monitoring scheduler
    void add(DiscoverySource source, long delayInMilliSeconds, boolean force);

    // adds the discovery source to the monitoring scheduler
    void add(DiscoverySource source);

    // adds and replaces the discovery source in the monitoring scheduler
    void replace(DiscoverySource source);

    // removes the discovery source from the monitoring scheduler
    void remove(DiscoverySource source);

    // kills the discovery source and its associated monitor
    void kill(DiscoverySource source);

    // deactivates monitoring of the discovery source
    void deactivate(DiscoverySource source);

    // activates a deactivated monitor
    void activate(DiscoverySource source);

    // get monitor instance for a particular DiscoverySource
    DiscoverySourceMonitor getMonitorInstance(DiscoverySource source);
}
