/*
 * Removes agents that compliance rules forbid. Eligibility here is by exception type alone, so
 * endpoint status and link state do not gate it. The batch path sorts exceptions by the rule's
 * applied-for target: SERVICE rules group by the package's agent, while TOOL rules group by tool
 * and then resolve the installed agents whose names match it. Each agent gets one removal activity
 * through the shared helper, which also moves the exceptions to IN_PROGRESS. Rules applied for any
 * other target are skipped.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.core.activities.services.ManagementServiceDeploymentService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.model.Activity;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;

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
final class ToolShouldNotBeInstalledRemediator extends AbstractRemediator {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private RemediationFilterUtil remediationFilterUtil;
    @Autowired
    private ManagementServiceDeploymentService deploymentService;

    public Activity remediate(ComplianceException complianceException) {
        Activity createdActivity = null;
        // Only the type is checked, not isRemediable; an unsupported type returns null after a
        // warning.
        if (supportedExceptionTypes().contains(complianceException.getType())) {
            createdActivity = remediateForbiddenManagementService(complianceException);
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
        List<ComplianceException> supportedExceptions = exceptions.stream()
                .filter(e -> supportedExceptionTypes().contains(e.getType()))
                .collect(Collectors.toList());

        // SERVICE rules form one group per agent of the rule's package.
        Map<Agent, List<ComplianceException>> collectAgents = supportedExceptions.stream()
                .filter(e -> e.getRule().getAppliedFor() == AppliedFor.SERVICE)
                .collect(Collectors.groupingBy(e -> e.getRule().getAgentPackage().getAgent()));
        // TOOL rules form one group per tool named in the rule.
        Map<Tool, List<ComplianceException>> collectTools = supportedExceptions.stream()
                .filter(e -> e.getRule().getAppliedFor() == AppliedFor.TOOL)
                .collect(Collectors.groupingBy(e -> e.getRule().getTool()));

        for (Map.Entry<Agent, List<ComplianceException>> entry : collectAgents.entrySet()) {
            Agent agent = entry.getKey();
            List<ComplianceException> value = entry.getValue();
            removeActivityAndprocessException(activities, value, agent);
        }

        for (Map.Entry<Tool, List<ComplianceException>> entry : collectTools.entrySet()) {
            Tool tool = entry.getKey();
            List<ComplianceException> value = entry.getValue();

            // Agents are gathered from every endpoint in the group and matched by exact name
            // against the tool, so an endpoint without a given agent is still in that agent's
            // removal filter.
            Set<Agent> agents = value.stream()
                    .map(ComplianceException::getEndpoint)
                    .flatMap(endpoint -> endpoint.getAgentInstallations().stream())
                    .map(EndpointVagent::getAgent)
                    .filter(agent -> agent.getName().equals(tool.getName()))
                    .collect(Collectors.toSet());

            // One removal activity is started per matched agent, each over all endpoints of the
            // group; with two matched agents the exceptions end up pointing at whichever activity
            // was processed last. No match means no activity and unchanged exceptions.
            agents.forEach(agent -> removeActivityAndprocessException(activities, value, agent));
        }
        return activities;
    }

    /**
     * Starts one removal for the given agent across all endpoints in the list. It then marks those
     * exceptions IN_PROGRESS with a cleared resolution and, where retry details exist, clears
     * their pending flag, failure text and next attempt date.
     */
    private void removeActivityAndprocessException(List<Activity> activities, List<ComplianceException> value, Agent agent) {
        Activity activity = remove(value, agent);
        value.forEach(e -> e.setActivity(activity)
                .setStatus(ComplianceExceptionStatus.IN_PROGRESS)
                .setResolution(null)
        );
        value.stream().filter(e -> e.getFailureDetails() != null).forEach(e -> {
            e.getFailureDetails()
                    .setPendingRemediation(false)
                    .setFailureDescription(null)
                    .setNextAttemptDate(null);
        });
        activities.add(activity);
    }

    @Override
    public Set<ComplianceExceptionType> supportedExceptionTypes() {
        return Collections.singleton(ComplianceExceptionType.TOOL_SHOULD_NOT_BE_INSTALLED);
    }

    private Activity remediateForbiddenManagementService(ComplianceException complianceException) {
        if (logger.isDebugEnabled()) {
            logger.debug("Remediating exception on server " + complianceException.getEndpoint());
        }
        return remove(complianceException);
    }

    private Activity remove(ComplianceException complianceException) {
        // The single path picks REMOVE_VLINK from the snapshot's management tool name, while the
        // batch path uses the agent's name.
        AgentTaskAction action = "vlink".equals(complianceException.getSnapshot().getManagementToolName())
                ? AgentTaskAction.REMOVE_VLINK : AgentTaskAction.REMOVE;
        logger.info("Process single activities with action " + action);
        // The agent removed here is the one from the rule's package, even for TOOL rules.
        return deploymentService.remove(action, remediationFilterUtil.byIdFilter(complianceException),
                complianceException.getRule().getAgentPackage().getAgent());
    }

    private Activity remove(List<ComplianceException> value, Agent agent) {
        // An agent named "vlink" needs the REMOVE_VLINK action; every other agent uses REMOVE.
        AgentTaskAction action = "vlink".equals(agent.getName())
                ? AgentTaskAction.REMOVE_VLINK : AgentTaskAction.REMOVE;

        logger.info("Process multiple activities with action: {}; agentName: {}", action, agent.getName());
        return deploymentService.remove(action, remediationFilterUtil.byIdFilter(value), agent);
    }
}
