/*
 * Replaces an installed tool with the package a rule requires, handling one exception at a time. A
 * "vlink" tool goes to the connector service. Otherwise the endpoint's installations matching the
 * rule's tool name are replaced by the package, or the package is simply deployed when none match.
 * The batch path calls this per exception and marks each IN_PROGRESS.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.core.activities.services.BranoviaDeploymentService;
import com.branovia.core.activities.services.ManagementServiceDeploymentService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionRetryDetails;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;
import com.branovia.queryengine.entities.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class WrongToolVersionRemediator extends AbstractRemediator {

    @Autowired
    private BranoviaDeploymentService branoviaDeploymentService;
    @Autowired
    private RemediationFilterUtil remediationFilterUtil;
    @Autowired
    private ManagementServiceDeploymentService deploymentService;

    /**
     * No isRemediable or type check is made here, so any exception passed in is acted on.
     */
    public Activity remediate(ComplianceException complianceException) {
        String toolNameToReplace = complianceException.getRule().getToolName();
        Filter filter = remediationFilterUtil.byIdFilter(complianceException);
        AgentPackage managementServiceToDeploy = complianceException.getRule().getAgentPackage();

        // The choice uses the rule's tool name, not the agent name of the package being deployed.
        if ("vlink".equals(toolNameToReplace)) {
            return branoviaDeploymentService.addOrUpdateConnector(filter, managementServiceToDeploy.getId());
        }

        // Agents are matched by exact name; for example a rule naming tool "x" against
        // installations of "x" and "y" selects only the "x" installation for removal.
        final List<EndpointVagent> installationsToRemove = complianceException.getEndpoint().getAgentInstallations()
                .stream()
                .filter(endpointVagent -> endpointVagent.getAgent().getName().equals(toolNameToReplace))
                .collect(Collectors.toList());

        Activity result;
        // With nothing to replace, a plain deployment of the package is started instead.
        if (installationsToRemove.isEmpty()) {
            result = deploymentService.deploy(filter, managementServiceToDeploy);
        } else {
            result = deploymentService.replace(remediationFilterUtil.byIdFilter(complianceException),
                    installationsToRemove.stream().map(EndpointVagent::getAgent).collect(Collectors.toList()),
                    complianceException.getRule().getAgentPackage());
        }
        return result;
    }

    @Override
    public List<Activity> remediate(List<ComplianceException> exceptions) {
        List<Activity> activities = new ArrayList<>();
        // Each exception gets its own activity; nothing is grouped or filtered, so three
        // exceptions on one endpoint start three activities.
        for (ComplianceException exception : exceptions) {
            Activity activity = remediate(exception);
            exception.setActivity(activity)
                    .setStatus(ComplianceExceptionStatus.IN_PROGRESS)
                    .setResolution(null);

            // Retry details are cleared only when present.
            ComplianceExceptionRetryDetails failureDetails = exception.getFailureDetails();
            if (failureDetails != null) {
                failureDetails.setPendingRemediation(false)
                        .setNextAttemptDate(null)
                        .setFailureDescription(null);
            }
            activities.add(activity);
        }
        return activities;
    }

    @Override
    public Set<ComplianceExceptionType> supportedExceptionTypes() {
        return Collections.singleton(ComplianceExceptionType.WRONG_TOOL_VERSION);
    }
}
