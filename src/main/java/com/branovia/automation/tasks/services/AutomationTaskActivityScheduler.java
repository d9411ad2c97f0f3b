/*
 * Periodically marks overdue agent task items as UNKNOWN. Each run reads the current time from the
 * time service and fetches the task scheduling info from the activity service. It keeps the
 * entries whose start time lies before that time and updates each matching agent task item's
 * status under the system user.
 */
package com.branovia.automation.tasks.services;

import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutomationTaskActivityScheduler {

    /**
     * Default fixed delay in seconds, used when the interval property is not set.
     */
    private final int INTERVAL_SEC = 30;

    private final AutomationTaskActivityService automationTaskActivityService;
    private final AgentTaskItemService agentTaskItemService;
    private final TimeService timeService;
    private final AsyncContext asyncContext;

    @Autowired
    public AutomationTaskActivityScheduler(
            final AutomationTaskActivityService automationTaskActivityService,
            final AgentTaskItemService agentTaskItemService,
            final TimeService timeService,
            final AsyncContext asyncContext
            ) {
        this.automationTaskActivityService = automationTaskActivityService;
        this.agentTaskItemService = agentTaskItemService;
        this.timeService = timeService;
        this.asyncContext = asyncContext;
    }

    /**
     * Both properties are in seconds, and the literal 000 suffix turns them into milliseconds.
     * With the defaults, the first run waits 180000 ms and each later run starts 30000 ms after
     * the previous one ends.
     */
    @Scheduled(
        initialDelayString = "${automation.task.watchdog.job.initial.delay.sec:180}000",
        fixedDelayString = "${automation.task.watchdog.job.interval.sec:" + INTERVAL_SEC + "}000"
    )
    public void schedule() {
        // Reading the time once means every entry in this run is compared with the same instant.
        // An entry whose start time equals that instant is not yet counted as past.
        final Date now = timeService.readCurrentDate();
        automationTaskActivityService.readTaskSchedulingInfo()
            .stream()
            .filter(schInfo -> { return now.after(schInfo.getStartTime());})
            .forEach(schInfo -> {
                // Each overdue entry gets its own runAsSystemUser call, which wraps a single
                // status update for its agent task item id.
                asyncContext.runAsSystemUser(() ->
                    agentTaskItemService.updateAgentTaskItemStatus(
                        schInfo.getAgentTaskItemId(),
                        AgentTaskItemStatus.UNKNOWN
                    ));
            });
    }
}
