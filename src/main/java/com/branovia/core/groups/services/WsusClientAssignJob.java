/*
 * Periodically drives the two WSUS endpoint bulk runs, first the group assign/remove iteration and
 * then the client sync iteration, inside one system-user call. The scheduler's initial and fixed
 * delays come from properties in seconds. Appending "000" to the resolved value turns them into
 * milliseconds, so the default 30 becomes 30000. Nothing runs when the product type is JetAgent or
 * when no WSUS discovery source exists.
 */
package com.branovia.core.groups.services;

import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Job which invokes run on the 'client endpoint assign to group' tasks.
 */
@Component
public class WsusClientAssignJob
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private WsusClientAssignService wsusClientAssignService;
    @Autowired
    private WsusClientCommunicateService communicateService;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private DiscoverySourceService discoverySourceService;

    /**
     * Run all new WSUS-assign requests for endpoints.
     * Skipped for the JetAgent product type or when no WSUS discovery source exists.
     */
    @Scheduled(
            initialDelayString = "${endpoint.wsus-assign.job.initial.delay.sec:30}000",
            fixedDelayString = "${endpoint.wsus-assign.job.interval.sec:30}000"
    )
    public void run()
    {
        // getProductType must not return null here, because equals is called on it.
        if (branoviaProperties.getProductType().equals("JetAgent")
                || discoverySourceService.readByType(DiscoverySourceType.WSUS).isEmpty())
            return;

        try
        {
            if (logger.isDebugEnabled())
                logger.debug("triggering wsus-assign job");

            // Assign runs first; if it throws, the communicate call in the same lambda is not
            // reached for this tick.
            asyncContext.runAsSystemUser(() -> {
                wsusClientAssignService.invokeNextIteration();

                communicateService.invokeNextIteration();
            });

            if (logger.isDebugEnabled())
                logger.debug("wsus-assign job is done");
        }
        catch (Exception ex)
        {
            // Failures are logged as warnings instead of propagating out of run.
            logger.warn("wsus-assign job failed", ex);
        }
    }
}
