package com.branovia.amp.auth;

import com.branovia.amp.DeviceAuthStartedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AzureDeviceAuthPollingLauncher implements ApplicationListener<DeviceAuthStartedEvent> {
    
    private static final long DEFAULT_MINIMAL_POLL_INTERVAL_MILLIS = 1000L;

    @Autowired
    private AzureDeviceAuthService authService;

    @Autowired
    @Qualifier("azureDeviceAuthPollingExecutor")
    TaskExecutor executor;
    
    /**
     * Floor for the poll interval in milliseconds.
     */
    private long minimalPollIntervalMillis = DEFAULT_MINIMAL_POLL_INTERVAL_MILLIS;

    @Override
    public void onApplicationEvent(DeviceAuthStartedEvent event) {
        runPollingUntilDone(event.getWorkflowId(), event.getPollInterval(), event.getUserCode());       
    }
   
    /**
     * Run device auth polling in the background until it ends.
     */
    private void runPollingUntilDone(long workflowId, long pollInterval, String userCode) {
        // Caps how often Azure is polled, e.g. a requested 500 gives 1000 ms, while 5000 stays
        // 5000.
        long pollIntervalToUse = Math.max(minimalPollIntervalMillis , pollInterval);
        // start a runnable task in the background to poll for the token
        Runnable pollingRunnable = new AzureDeviceAuthPollingRunnable(authService, userCode, workflowId, pollIntervalToUse);
        // Each event starts its own polling task on the azureDeviceAuthPollingExecutor rather than
        // polling in the listener.
        executor.execute(pollingRunnable);
    }

}
