/*
 * Every minute asks the workflow service to refresh the Azure auth tokens of all projects that
 * need it.
 */
package com.branovia.amp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AzureAuthRefreshJob {

    @Autowired
    AzureMigrationWorkflowService azureMigrationProjectService;

    /**
     * fixedDelay makes each run start 60 seconds after the previous one finishes, and the first
     * run comes 60 seconds after startup.
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 60000)
    public void refreshTokenIfNeeded(){

        azureMigrationProjectService.refreshAuthTokenIfNeededOnAllProjects();
    }
}
