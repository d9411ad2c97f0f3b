package com.branovia.amp.auth;

import com.branovia.amp.AzureMigrationWorkflow;

/**
 * pollForConsentAndToken takes only a workflow id, so any device code it polls with must be kept
 * on the workflow from an earlier obtainNewDeviceCode call.
 */
public interface AzureDeviceAuthService {

    /**
     * Obtains a new device code for the workflow. Returns true on success.
     */
    boolean obtainNewDeviceCode(AzureMigrationWorkflow workflow);

    /**
     * Polls for user consent and an access token for the workflow with
     * {@code workflowId}. Returns true on success.
     */
    boolean pollForConsentAndToken(long workflowId);

    /**
     * Clears the user code if it has expired.
     * Returns true if the code was cleared.
     */
    boolean clearCodeIfExpired(AzureMigrationWorkflow workflow);

    /**
     * Refreshes the access token if it is about to expire within
     * {@code millisAheadOfTime}.
     */
    void refreshAccessTokenIfAboutToExpire(AzureMigrationWorkflow workflow, long millisAheadOfTime);

    /**
     * Returns true when the workflow holds a user code that can be shown.
     */
    boolean hasPresentableUserCode(AzureMigrationWorkflow workflow);
}
