/*
 * Periodically pulls maintenance window data from ServiceNow when every related setting allows it.
 * Spring calls manage with a fixed delay, and both the delay and the initial delay default to 10
 * seconds unless overridden by properties. Each run updates computers, removes unused windows and
 * updates schedule times, in that order, as the system user. Failures are logged rather than
 * rethrown.
 */
package com.branovia.management.maintenancewindow.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.event.AsyncContext;
import com.branovia.management.maintenancewindow.snow.services.MaintenanceWindowsSNowUpdateService;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceWindowUpdateFromExternalJob {

    /**
     * Milliseconds; with fixedDelay the wait is counted from the end of the previous manage call,
     * not from its start.
     */
    private static final long DEFAULT_MGMT_INTERVAL = 10_000L;
    private static final long DEFAULT_MGMT_INITIAL_DELAY = 10_000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MaintenanceWindowsSNowUpdateService updateService;

    @Autowired
    private BranoviaProperties properties;

    @Autowired
    AsyncContext asyncContext;

    @Measure
    @Scheduled(
            fixedDelayString = "${maintenancewindow.management.interval:" + DEFAULT_MGMT_INTERVAL+ "}",
            initialDelayString = "${maintenancewindow.management.initial-delay:" + DEFAULT_MGMT_INITIAL_DELAY + "}")
    public void manage() {
            // Proceeds only when fetching maintenance times is on, windows are not ignored,
            // ServiceNow is enabled and its remediation plan is enabled; any one failing check
            // skips the run.
            if (!properties.getServiceNowFetchMaintenanceTimes() ||
                    properties.getMaintenanceWindowsIgnore() ||
                    !properties.getServiceNowEnabled() ||
                    !properties.getServiceNowRemediationPlanEnabled()) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Triggering Maintenance Window update from ServiceNow");
            }

            // The three update steps run under the system user's identity rather than whatever
            // context the scheduler thread has.
            asyncContext.runAsSystemUser(() -> {
                try {
                    updateService.updatePgComputers();
                    updateService.removeUnusedMaintenanceWindows();
                    updateService.updateScheduleTime();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Maintenance Window update from ServiceNow is done");
                    }
                } catch (Exception e) {
                    logger.error("Maintenance Window update from ServiceNow failed", e);
                }
            });

    }
}
