/*
 * Every five minutes, starting ten minutes after startup, restarts the monitoring thread of any
 * source whose status says it should be running but whose last-monitored time is too old. The
 * allowed age comes from the source monitor's sleep times and is never below 30 minutes; a restart
 * is a kill on the scheduler followed by activate.
 */
package com.branovia.management.discovery.monitoring.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MonitoringThreadWatchdog {

    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private DiscoverySourceService discoverySourceService;

    /**
     * Five minutes in milliseconds; doubled for the first run's delay.
     */
    private static final int DELAY_INTERVAL = 300_000; //5 minutes

    @Measure
    @Scheduled(initialDelay = DELAY_INTERVAL * 2, fixedDelay = DELAY_INTERVAL)
    private void monitor() {
        List<? extends DiscoverySource> discoverySourcesList = discoverySourceService.readAll();

        for (DiscoverySource discoverySource : discoverySourcesList) {
            // Used only for its sleep times; the lookup throws for an unmapped source type, which
            // ends the pass for the remaining sources.
            DiscoverySourceMonitor monitor = monitoringScheduler.getMonitorInstance(discoverySource);

            // Interval plus 1.2 times the longer sleep time: success 60000 and error 120000 give
            // 300000 + 144000 = 444000 ms, which the next step raises to 1800000.
            long discoverySourceWatchdogRestartAfterMilliSec = (long) (DELAY_INTERVAL + Math.max(monitor.getSleepTimeForSuccess(), monitor
                    .getSleepTimeForError()) * 1.2);

            // never restart a monitor that was active within the last 30 minutes
            discoverySourceWatchdogRestartAfterMilliSec = Math.max(discoverySourceWatchdogRestartAfterMilliSec,
                    1_800_000L);

            Date oldestMonitoringTime =
                    Date.from(Instant.now().minus(discoverySourceWatchdogRestartAfterMilliSec, ChronoUnit.MILLIS));

            // kill locks the old thread to DEACTIVATED and counts it as stuck; activate then
            // writes UNKNOWN and starts a new thread.
            if (isActive(discoverySource) && lastMonitoredBefore(discoverySource, oldestMonitoringTime)) {
                monitoringScheduler.kill(discoverySource);
                monitoringScheduler.activate(discoverySource);
            }
        }
    }

    /**
     * A source with no timestamp is never restarted.
     */
    private boolean lastMonitoredBefore(DiscoverySource discoverySource, Date oldestMonitoringTime) {
        Date lastMonitored = discoverySource.getLastMonitored();
        return lastMonitored == null ? false : lastMonitored.before(oldestMonitoringTime);
    }

    /**
     * UNKNOWN, DEACTIVATED and any other status are left alone.
     */
    private boolean isActive(DiscoverySource discoverySource) {
        return Arrays.asList(ConnectionStatus.ERROR, ConnectionStatus.OK, ConnectionStatus.RUNNING_WITH_ERRORS)
                .contains(discoverySource.getConnectionStatus());
    }
}
