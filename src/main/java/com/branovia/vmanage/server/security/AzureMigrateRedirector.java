/*
 * Decides after login whether to send the user to the Azure migration wizard, and redirects there
 * through the caller's RedirectStrategy. A redirect happens only when the response is not yet
 * committed, the workflow feature is enabled and the workflow service allows the user; otherwise
 * the response is left untouched.
 */
package com.branovia.vmanage.server.security;

import com.branovia.amp.AzureMigrationWorkflowService;
import com.branovia.model.AppUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.stereotype.Component;

@Component
public class AzureMigrateRedirector {
    /**
     * A path plus a hash-bang fragment, so the wizard route is resolved in the browser after
     * index.html loads.
     */
    private static final String AZURE_MIGRATE_WORKFLOW_URL_PATH = "/index.html#!/azure-migration-wizard";

    @Autowired
    AzureMigrationWorkflowService workflowService;

    public void redirectToAzureWorkflowIfNeeded(HttpServletRequest request, HttpServletResponse response, RedirectStrategy redirectStrategy, AppUser loggedInUser) throws IOException {
        if (shouldRedirect(response, loggedInUser)) {
            redirect(request, response, redirectStrategy);
        }
    }
    
    private boolean shouldRedirect(HttpServletResponse response, AppUser loggedInUser) {
        // A committed response can no longer be redirected, for example when an earlier handler
        // has already sent one.
        if (response.isCommitted()) {
            return false;
        }
        
        if(!workflowService.isFeatureEnabled()) {
            return false;
        }
        
        if(!workflowService.isUserAllowed()) {
            return false;
        }
        
        return true;
    }
    
    private void redirect(HttpServletRequest request, HttpServletResponse response, RedirectStrategy redirectStrategy) throws IOException {
        redirectStrategy.sendRedirect(request, response, AZURE_MIGRATE_WORKFLOW_URL_PATH);        
    }

}
