/*
 * On a fixed delay, runs a management pass as the system user over agents with AS_PACKAGE status.
 * The default is 5 minutes between the end of one run and the start of the next, with the first
 * run after 1 minute; properties can override both. The pass calls the service steps in order:
 * drop rows for agents no longer in that status, add rows for new ones, schedule clean-up
 * activities, then re-open aged reported rows.
 */
package com.branovia.management.as_package.management.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AsPackageManagementJob {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final static long DEFAULT_MGMT_INTERVAL = 300000;
    private final static long DEFAULT_MGMT_INITIAL_DELAY = 60000;

    @Autowired
    private AsPackageManagementService managementService;

    @Autowired
    private UserLoginTemplate loginTemplate;

    @Autowired
    private SystemUserService userService;

    @Autowired
    private VirtualInstallationService installationService;

    @Measure
    @Scheduled(
            fixedDelayString = "${as-package.management.interval:" + DEFAULT_MGMT_INTERVAL + "}",
            initialDelayString = "${as-package.management.initial-delay:" + DEFAULT_MGMT_INITIAL_DELAY + "}")
    public void manage() {
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("triggering as-package management");
            }

            // The lambda returns null only because the template expects a value-returning
            // callback; the work runs with the system user's identity.
            loginTemplate.invokeSecured(() -> {
                manageVagents();
                return null;
            }, userService.readSystemUser());

            if(logger.isDebugEnabled()) {
                logger.debug("as-package management done");
            }
        } catch (Exception ex) {
            // A failure in any step stops the rest of this pass and is logged with its stack
            // trace; the next pass starts after the usual delay.
            logger.error("as-package management failed", ex);
        }
    }

    public void manageVagents() {
        List<EndpointVagent> vagents = installationService.readByStatus(EndpointVagentStatus.AS_PACKAGE);
        // Pruning comes first so later steps see only rows for agents in the current list; an
        // empty list clears all rows and in-memory state.
        managementService.removeVagentsNotInList(vagents);
        managementService.saveNewFromList(vagents);
        managementService.createActivitiesForCleanUp();
        managementService.markOldForAdditionalReport();
    }
}
