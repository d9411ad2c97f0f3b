/*
 * Exposes JMX operations to run an evaluation on demand over a recent window and to switch the
 * scheduled job on or off. The switch writes the same enabled flag that the job reads at the start
 * of each run.
 */
package com.branovia.tools.overview.services;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * A JMX based control of this module.
 */
@Component
@ManagedResource("com.branovia.jmx:name=EndpointToolState")
public class EndpointToolStateMBean {
    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private EndpointToolStateEvaluatorService service;

    @Autowired
    private TimeService timeService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * For example, lastMinutes 30 evaluates from now minus 1,800,000 ms. The work runs
     * asynchronously as the system user and the call returns at once. The stored last-run time is
     * not changed, and the evaluator's lock serializes this run with the scheduled one.
     */
    @ManagedOperation
    public void runEvaluation(long lastMinutes) {

        long now = timeService.readCurrentTimeMs();
        long from = now - TimeUnit.MINUTES.toMillis(lastMinutes);
        asyncContext.runAsSystemUser(() -> {
            service.evaluate(from);
        });

    }

    @ManagedOperation
    public void disableJob() {
        configure(false);
    }

    @ManagedOperation
    public void enableJob() {
        configure(true);
    }

    /**
     * Writes "true" or "false" under the key the job checks. The change applies at the job's next
     * run and does not stop an evaluation already in progress.
     */
    private void configure(boolean enable) {
        Configuration read = configurationService.readByKey("schedulers.tools.overview.enabled");
        configurationService.update(read.getId(), Boolean.toString(enable));
    }
}
