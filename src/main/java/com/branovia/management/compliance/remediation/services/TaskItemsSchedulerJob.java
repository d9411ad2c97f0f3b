package com.branovia.management.compliance.remediation.services;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskItemsSchedulerJob {

    @Autowired
    TaskItemSchedulerService taskItemSchedulerService;
    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;
    private static final int DEFAULT_INTERVAL = 300000;

    /**
     * Fixed rate, start to start, default 300000 ms (5 minutes). It can be overridden by
     * task.item.scheduler.interval.
     */
    @Scheduled(fixedRateString = "${task.item.scheduler.interval:" + DEFAULT_INTERVAL + "}")
    public void processScheduledTaskItems() {
        // Runs as the system user, like the other compliance jobs, so the audit of cancelled items
        // has a user to record.
        loginTemplate.invokeSecured(() -> {
            taskItemSchedulerService.scheduleOrUnscheduleTaskItems();
            return null;
        }, systemUserService.readSystemUser());
    }
}
