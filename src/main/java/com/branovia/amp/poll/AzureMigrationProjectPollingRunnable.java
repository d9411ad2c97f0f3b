package com.branovia.amp.poll;

import com.branovia.amp.AzureMigrationProjectLoadStatus;
import com.branovia.amp.AzureMigrationProjectMergeService;
import com.branovia.amp.AzureMigrationProjectStorageService;
import com.branovia.amp.AzureMigrationWorkflowService;
import com.branovia.azureclient.AzureMigrationClient;
import com.branovia.azureclient.amp.AmpRetrievedProjectData;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls every project for one workflow, stores them, merges them into endpoint servers, then
 * records the load status. Errors are logged, not thrown, apart from JVM Errors.
 */
public class AzureMigrationProjectPollingRunnable implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AzureMigrationProjectPollingRunnable.class);

    private final AzureMigrationWorkflowService workflowService;
    private final AzureMigrationProjectStorageService storageService;
    private final AzureMigrationProjectMergeService mergeService;
    private final long workflowId;

    public AzureMigrationProjectPollingRunnable(AzureMigrationWorkflowService workflowService,
            AzureMigrationProjectStorageService storageService, AzureMigrationProjectMergeService mergeService,
            long workflowId) {
        super();
        this.workflowService = workflowService;
        this.storageService = storageService;
        this.mergeService = mergeService;
        this.workflowId = workflowId;
    }

    @Override
    public void run() {
        // Executor threads are shared and reused, so the thread gets a per-workflow name for its
        // log lines. The old name is restored in finally.
        String oldName = renameCurrentThread("AMP-projects-poll-" + workflowId);
        try {
            runProjectPull();
        } finally {
            renameCurrentThread(oldName);
        }

    }

    private String renameCurrentThread(String newName) {
        String oldName = Thread.currentThread().getName();
        String pollingThreadName = newName;
        Thread.currentThread().setName(pollingThreadName);
        return oldName;
    }

    private void runProjectPull() {
        boolean loadedOk = false;
        try {
            loadedOk = runPollOnce();
        } catch (RuntimeException e) {
            logger.warn("While polling Azure for project in workflow {}", workflowId, e);
            // loadedOk was already set to false
        }

        // Reached on success, on a missing client (false), and after a caught RuntimeException.
        // This makes sure the load-status update always runs.
        setLoadStatus(loadedOk);
    }

    private boolean runPollOnce() {
        AzureMigrationClient client = workflowService.getAzureClientForWorkflow(workflowId);

        if (client == null) {
            logger.warn("Could not create Azure client for pulling projects in workflow {}.", workflowId);
            return false;
        }

        try {
            // If retrieval or the storage merge throws, the later steps are skipped and the pull
            // counts as failed.
            List<AmpRetrievedProjectData> retrievedProjects = client.retrieveAllProjects();
            storageService.merge(workflowId, retrievedProjects);
            mergeService.mergeAmpVmsIntoEndpointServers(workflowId);
            logger.info("Projects polled successfully for workflow {}", workflowId);
            return true;
        } finally {
            try {
                // The client is closed on success and on failure. Close errors do not change the
                // result.
                client.close();
            } catch (IOException e) {
                // ignore errors during cleanup
            }
        }
    }

    private void setLoadStatus(boolean loadedOk) {
        // On failure null is passed instead of READY. The false argument pairs with the launcher's
        // call with true, made before this task was submitted.
        AzureMigrationProjectLoadStatus statusToSet = loadedOk ? AzureMigrationProjectLoadStatus.READY : null;

        AzureMigrationProjectLoadStatus prevStatus = workflowService.setProjectLoadStatus(workflowId, false,
                statusToSet);

        // Logs only when READY is set and differs from the previous status.
        if (statusToSet != null && statusToSet != prevStatus) {
            logger.info("Changing project load status to: {}", statusToSet);
        }
    }
}
