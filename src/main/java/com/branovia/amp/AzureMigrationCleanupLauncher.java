/*
 * Once the bean is initialised, hands the clearing of pending workflow states to a background
 * executor, so startup does not wait for it.
 */
package com.branovia.amp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/** 
 * On start, clears previously pending states in the background.
 */
@Component
public class AzureMigrationCleanupLauncher {

    @Autowired
    private AzureMigrationWorkflowService service;
    
    @Autowired
    @Qualifier("azureDeviceAuthPollingExecutor")
    TaskExecutor executor;
    
    /**
     * Runs once, after injection; the work is queued on the device-auth polling executor and
     * shares its threads.
     */
    @PostConstruct
    public void cleanPendingStates() {
        executor.execute(new Runnable(){
            @Override
            public void run() {
                service.clearPendingStates();
            }
            
        });
    }
}
