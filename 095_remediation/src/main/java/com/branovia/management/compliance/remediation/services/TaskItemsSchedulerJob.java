package com.branovia.management.compliance.remediation.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskItemsSchedulerJob {

    @Autowired
    TaskItemSchedulerService taskItemSchedulerService;
    private static final int DEFAULT_INTERVAL = 300000;

    /**
     * Fixed rate, start to start, default 300000 ms (5 minutes). It can be overridden by
     * task.item.scheduler.interval.
     */
    @Scheduled(fixedRateString = "${task.item.scheduler.interval:" + DEFAULT_INTERVAL + "}")
    public void processScheduledTaskItems() {
        taskItemSchedulerService.scheduleOrUnscheduleTaskItems();
    }
}
