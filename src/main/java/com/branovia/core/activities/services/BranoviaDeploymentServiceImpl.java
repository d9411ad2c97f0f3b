/*
 * Builds activities that install, reconfigure, upgrade or remove a connector on the machines a
 * filter selects. addOrUpdateConnector loads an agent package by id and copies the caller's filter
 * three times. BranoviaDeploymentUtil narrows each copy with a status and version sub-query. All
 * three commands then go into one activity. removeConnectors sends the filter unchanged with a
 * single remove command.
 */
package com.branovia.core.activities.services;

import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BranoviaDeploymentServiceImpl implements BranoviaDeploymentService {

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BranoviaDeploymentUtil branoviaDeploymentUtil;

    @Autowired
    private BranoviaAgentPackageService branoviaAgentPackageService;

    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    @Transactional
    @Override
    public Activity addOrUpdateConnector(Filter filter, long branoviaManagementServiceId) {
        // The package's agent and id are reused for all three commands: one agent set, and a map
        // from that agent to the package id.
        AgentPackage branoviaAgentPackage = branoviaAgentPackageService.readById(branoviaManagementServiceId);

        Set<Agent> agents = Collections.singleton(branoviaAgentPackage.getAgent());
        Map<Agent, Long> agentPackages = Collections.singletonMap(
                branoviaAgentPackage.getAgent(), branoviaAgentPackage.getId());
        // Each command gets its own clone because the util methods append to and return the same
        // Filter. Without the clone, install, reconfigure and upgrade sub-queries would pile onto
        // one object and onto the caller's filter.
        AgentActivityCommand installActivityCommand =
                new AgentActivityCommand(AgentTaskAction.INSTALL_VLINK, branoviaDeploymentUtil
                        .addFilterForInstallCommand(clone(filter)), agents, agentPackages);

        AgentActivityCommand reconfigureActivityCommand =
                new AgentActivityCommand(AgentTaskAction.RECONFIGURE_VLINK, branoviaDeploymentUtil
                        .addFilterForReconfigureCommand(clone(filter), branoviaAgentPackage), agents, agentPackages);

        AgentActivityCommand upgradeActivityCommand =
                new AgentActivityCommand(AgentTaskAction.UPGRADE_VLINK, branoviaDeploymentUtil
                        .addFilterForUpgradeCommand(clone(filter), branoviaAgentPackage), agents, agentPackages);

        try {
            // One activity holds install, reconfigure and upgrade together. Their added
            // sub-queries cover three status cases: not installed or null, installed at the
            // package's version, and installed at another version.
            return activityService.createActivity(new ActivityCommand[]{installActivityCommand,
                    reconfigureActivityCommand, upgradeActivityCommand});
        } catch (PermissionException e) {
            // A permission failure surfaces as AccessDeniedException. Any other BranoviaException
            // becomes IllegalArgumentException.
            throw new AccessDeniedException(e.getMessage(), e);
        } catch (BranoviaException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    @Transactional
    @Override
    public Activity removeConnectors(Filter filter) {
        try {
            // No status or version narrowing is added here. Both exception kinds are mapped to
            // AccessDeniedException.
            return activityService.createActivity(
                    new ActivityCommand[]{new ActivityCommand(filter, AgentTaskAction.REMOVE_VLINK)});
        } catch (PermissionException | BranoviaException e) {
            throw new AccessDeniedException(e.getMessage(), e);
        }
    }

    /**
     * Builds a new Filter from the query with an empty sub-query array, then adds the current
     * sub-queries. Later additions therefore land on a separate Filter object.
     */
    private Filter clone(Filter filter) {
        Filter cloned = new Filter(filter.getQuery(), new String[] {});
        cloned.addSubQueries(filter.getSubQueries().toArray(new String[filter.getSubQueries().size()]));
        return cloned;
    }

}
