package com.branovia.amp;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executor the Azure sign-in polling, project pulls, connectivity tests and clean-ups run on.
 */
@Configuration
public class AzureMigrationConfiguration {

    @Bean("azureDeviceAuthPollingExecutor")
    public TaskExecutor azureDeviceAuthPollingExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setThreadNamePrefix("azure-");
        return executor;
    }
}
