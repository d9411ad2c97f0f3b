/*
 * Runs the endpoint-tool evaluation on a fixed delay, which defaults to 60000 ms. Each run first
 * reads the enabled flag from configuration. It then evaluates as the system user, starting from
 * the stored last-run time minus one hour, and stores the run's start time as the new last run.
 * Any exception is logged and swallowed, so a failed run is skipped and the schedule continues.
 */
package com.branovia.tools.overview.services;

import com.google.common.base.Strings;
import com.branovia.annotations.performance.Measure;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The job that makes periodic calls to evaluate, every a certain period (configurable in the properties file).
 */
@Component
public class EndpointToolStateEvaluationJob {

    private static final long DEFAULT_EVALUATION_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UserLoginTemplate loginTemplate;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private EndpointToolStateEvaluatorService endpointToolStateEvaluatorService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private ConfigurationService configurationService;

    @Measure
    @Scheduled(fixedDelayString = "${tools-overview.evaluation.interval:60000}")
    public void evaluate() {

        try {

            Configuration enableConfig = configurationService.readByKey("schedulers.tools.overview.enabled");
            // parseBoolean gives false for null or any value other than "true" in any case, so a
            // missing or malformed value turns the job off.
            boolean enabled = Boolean.parseBoolean(enableConfig.getValue());
            if (!enabled) {
                if (logger.isInfoEnabled()) {
                    logger.info("Evaluation job is turned off by configuration");
                }
                return;
            }

            int numberOfEntities = runSecure();
            if (logger.isDebugEnabled()) {
                logger.debug("Done evaluating {} endpoint-tool-state", numberOfEntities);
            }


        } catch (Exception e) {
            logger.warn("Something went wrong - ignoring current evaluation", e);
        }

    }

    private int runSecure() {
        return loginTemplate.<Integer>invokeSecured(() -> {

            // The start time is taken before evaluating, so changes made while the run is in
            // progress fall inside the next window. The last run is recorded only if evaluate
            // returns without throwing.
            long startedOn = timeService.readCurrentTimeMs();
            int numberOfEntities = endpointToolStateEvaluatorService.evaluate(getLastRunTimestemp());
            updateLastRan(startedOn);

            return numberOfEntities;

        }, systemUserService.readSystemUser());
    }

    private long getLastRunTimestemp() {
        Configuration lastRun = configurationService.readByKey("schedulers.tools.overview.last.run");
        String lastRunStr = lastRun.getValue();
        // When no last run is stored, the window starts one hour before now.
        if (Strings.isNullOrEmpty(lastRunStr)) {
            return timeService.readCurrentTimeMs() - TimeUnit.HOURS.toMillis(1);
        } else {
            long lastRunLong = Long.parseLong(lastRunStr);
            //go back one hour
            return lastRunLong > TimeUnit.HOURS.toMillis(1) ? lastRunLong - TimeUnit.HOURS.toMillis(1) : lastRunLong;
        }
    }

    private void updateLastRan(long time) {
        Configuration lastRun = configurationService.readByKey("schedulers.tools.overview.last.run");
        // The time is stored as a decimal string of milliseconds, which getLastRunTimestemp reads
        // back with parseLong.
        configurationService.update(lastRun.getId(), Long.toString(time));
    }
}
