/*
 * Restarts agents that have stopped by asking the management service deployment to start them. The
 * single path checks isRemediable and returns the started activity or null. The batch path keeps
 * only eligible exceptions, groups them by the agent of each rule's package, issues one start per
 * agent over all its endpoints, and moves those exceptions to IN_PROGRESS.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.core.activities.services.ManagementServiceDeploymentService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.model.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class ToolStoppedRemediator extends AbstractRemediator {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private RemediationFilterUtil remediationFilterUtil;
    @Autowired
    private ManagementServiceDeploymentService deploymentService;

    public Activity remediate(ComplianceException complianceException) {
        Activity activity = null;
        // Ineligible exceptions yield null after a warning, and the exception itself is not
        // modified.
        if (isRemediable(complianceException)) {
            activity = remediateStoppedManagementService(complianceException);
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Remediator encountered an unsupported exception type "
                        + complianceException.getType() + " and will be skipped.");
            }
        }
        return activity;
    }

    @Override
    public List<Activity> remediate(List<ComplianceException> exceptions) {
        List<Activity> activities = new ArrayList<>();
        // Ineligible exceptions are dropped silently and keep their status.
        List<ComplianceException> supportedExceptions = exceptions.stream()
                .filter(this::isRemediable)
                .collect(Collectors.toList());

        // Exceptions naming the same agent share a group; for example exceptions on endpoints 2
        // and 5 for one agent produce a single start activity filtered to ids 2 and 5.
        Map<Agent, List<ComplianceException>> collect = supportedExceptions.stream()
                .collect(Collectors.groupingBy(e -> e.getRule().getAgentPackage().getAgent()));

        for (Map.Entry<Agent, List<ComplianceException>> entry : collect.entrySet()) {
            Agent agent = entry.getKey();
            List<ComplianceException> value = entry.getValue();
            Activity activity = deploymentService.start(remediationFilterUtil.byIdFilter(value), agent);
            // All exceptions in the group point to the shared activity, become IN_PROGRESS and
            // lose any previous resolution.
            value.forEach(e -> e.setActivity(activity)
                    .setStatus(ComplianceExceptionStatus.IN_PROGRESS)
                    .setResolution(null)
            );
            // Only exceptions carrying retry details have them reset: the pending flag is turned
            // off, and the failure text and next attempt date are cleared.
            value.stream().filter(e -> e.getFailureDetails() != null).forEach(e -> {
                e.getFailureDetails()
                        .setPendingRemediation(false)
                        .setFailureDescription(null)
                        .setNextAttemptDate(null);
            });
            activities.add(activity);
        }
        // Empty or fully ineligible input returns an empty list.
        return activities;
    }

    @Override
    public Set<ComplianceExceptionType> supportedExceptionTypes() {
        return Collections.singleton(ComplianceExceptionType.TOOL_STOPPED);
    }

    private Activity remediateStoppedManagementService(ComplianceException complianceException) {
        if (logger.isDebugEnabled()) {
            logger.debug("Remediating exception on server " + complianceException.getEndpoint());
        }
        // Starts the rule package's agent on this exception's endpoint only.
        return deploymentService.start(remediationFilterUtil.byIdFilter(complianceException),
                complianceException.getRule().getAgentPackage().getAgent());
    }
}
