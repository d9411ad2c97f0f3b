/*
 * Remediates by installing the rule's agent package on affected endpoints. Agents named "vlink" go
 * to the connector service by package id, and all others go to the management service deployment.
 * The single-exception path returns one activity or null and leaves the exception untouched. The
 * batch path filters with isRemediable, groups by agent package, starts one activity per group and
 * moves every grouped exception to IN_PROGRESS. Subclasses only supply the exception types.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.core.activities.services.BranoviaDeploymentService;
import com.branovia.core.activities.services.ManagementServiceDeploymentService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.queryengine.entities.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DeployServiceRemediator extends AbstractRemediator {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BranoviaDeploymentService branoviaDeploymentService;
    @Autowired
    private RemediationFilterUtil remediationFilterUtil;
    @Autowired
    private ManagementServiceDeploymentService deploymentService;

    public Activity remediate(ComplianceException complianceException) {
        Activity createdActivity = null;
        // Ineligible exceptions yield null with a warning, and no activity is created.
        if (isRemediable(complianceException)) {
            createdActivity = remediateByDeployingManagementService(complianceException);
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Remediator encountered an unsupported exception type " + complianceException.getType()
                        + " and will be skipped.");
            }
        }
        return createdActivity;
    }

    @Override
    public List<Activity> remediate(List<ComplianceException> exceptions) {
        List<Activity> activities = new ArrayList<>();
        // Ineligible exceptions are dropped here without a log entry and keep their current
        // status.
        List<ComplianceException> supportedExceptions = exceptions.stream()
                .filter(this::isRemediable)
                .collect(Collectors.toList());

        // Exceptions whose rules share an agent package form one group; for example three
        // exceptions on endpoints 4, 7 and 9 for the same package give one filter on those three
        // ids and one activity.
        Map<AgentPackage, List<ComplianceException>> collect = supportedExceptions.stream()
                .collect(Collectors.groupingBy(e -> e.getRule().getAgentPackage()));

        for (Map.Entry<AgentPackage, List<ComplianceException>> entry : collect.entrySet()) {
            AgentPackage agentPackage = entry.getKey();
            List<ComplianceException> value = entry.getValue();
            Filter filter = remediationFilterUtil.byIdFilter(value);

            Activity activity;
            if ("vlink".equals(agentPackage.getAgent().getName()))
                activity = branoviaDeploymentService.addOrUpdateConnector(filter, agentPackage.getId());
            else
                activity = deploymentService.deploy(filter, agentPackage);

            // Every exception in the group points to the same activity, is set IN_PROGRESS and
            // loses its previous resolution.
            value.stream().forEach(e -> e.setActivity(activity)
                    .setStatus(ComplianceExceptionStatus.IN_PROGRESS)
                    .setResolution(null)
            );
            // Retry details exist only on some exceptions; where present, the pending flag,
            // failure text and next attempt date are cleared.
            value.stream().filter(e -> e.getFailureDetails() != null).forEach(e -> {
                e.getFailureDetails()
                        .setPendingRemediation(false)
                        .setFailureDescription(null)
                        .setNextAttemptDate(null);
            });
            activities.add(activity);
        }
        // An empty input, or one with nothing eligible, returns an empty list.
        return activities;
    }

    public abstract Set<ComplianceExceptionType> supportedExceptionTypes();

    /**
     * Uses the same routing as the batch path, but the filter targets only this exception's
     * endpoint.
     */
    private Activity remediateByDeployingManagementService(ComplianceException complianceException) {
        if (logger.isDebugEnabled()) {
            logger.debug("Remediating exception on server {}", complianceException.getEndpoint());
        }
        Filter filter = remediationFilterUtil.byIdFilter(complianceException);
        AgentPackage agentPackage = complianceException.getRule().getAgentPackage();
        if ("vlink".equals(agentPackage.getAgent().getName())) {
            return branoviaDeploymentService.addOrUpdateConnector(filter, agentPackage.getId());
        }
        return deploymentService.deploy(filter, agentPackage);
    }
}
