package com.branovia.event.util;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The "monitoringScheduler" the old container declared: the scheduler that delayed tasks
 * (DelayedTaskExecutor) and watchdogs run on.
 */
@Configuration
public class MonitoringSchedulerConfiguration {

    @Bean(name = "monitoringScheduler")
    public ThreadPoolTaskScheduler monitoringScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(10);
        scheduler.setThreadNamePrefix("monitoring-");
        return scheduler;
    }
}
