/*
 * Starts package recovery for endpoint vAgents by sending file-download tasks to the execution
 * server. It fetches the vai package when no vai with the package's unique name is known, and
 * otherwise only the configuration. It also queues the activity that updates a vAgent's config id.
 * A shared in-memory set keeps at most one recovery per vAgent id running in this instance.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.VaiService;
import com.branovia.es.ExecutionServerService;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointVagent;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.vmanage.server.service.TargetFilesComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentPackageRecoveryUtilImpl implements AgentPackageRecoveryUtil {
    @Autowired
    private ExecutionServerService esService;
    @Autowired
    private TargetFilesComponent targetFilesComponent;
    @Autowired
    private VaiService vaiService;
    @Autowired
    ActivityService activityService;
    /**
     * Ids of vAgents with a recovery in progress; an id leaves through
     * setRecoverFinishedForIfNeeded, or when sending the recovery's request fails.
     */
    private Set<Long> active = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void recoverPackage(EndpointVagent vAgent) {
        // add returns false when the id is already present, so a second call during a running
        // recovery does nothing.
        if (!active.add(vAgent.getId())) {
            return;
        }
        try {
            if (needDownloadVai(vAgent)) {
                sendDownloadVaiCommand(vAgent);
            } else {
                sendDownloadConfigCommand(vAgent.getEndpointServer().getId(), vAgent.getAgent());
            }
        } catch (RuntimeException e) {
            // The id is cleared on failure so a later call can retry, and the exception still
            // reaches the caller.
            active.remove(vAgent.getId());
            throw e;
        }
    }

    @Override
    public void setRecoverFinishedForIfNeeded(EndpointVagent vAgent) {
        active.remove(vAgent.getId());
    }

    void setConfigId(EndpointVagent vAgent) throws PermissionException, BranoviaException {
        Agent agent = vAgent.getAgent();
        // The filter selects only this vAgent's endpoint server, and the map pairs the agent with
        // the id of the package now linked to it.
        Filter vmFilter = getFilterByIds(vAgent.getEndpointServer().getId());
        Set<Agent> agents = Collections.singleton(vAgent.getAgent());
        Map<Agent, Long> agentToPackage = new HashMap<>();
        agentToPackage.put(agent, vAgent.getAgentPackage().getId());
        activityService.createActivity(new ActivityCommand[]{new AgentActivityCommand(AgentTaskAction.UPDATE_VAGENT_CONFIG_ID, vmFilter, agents, agentToPackage)});
    }

    private Filter getFilterByIds(Long... ids) {
        // Builds a query such as {"id":{"$in":[7,9]}} for ids 7 and 9.
        return new Filter("{\"id\":{\"$in\":[" + StringUtils.join(ids, ',') + "]}}", new String[]{});
    }

    private boolean needDownloadVai(EndpointVagent vAgent) {
        // An empty lookup means the vai must be fetched before the configuration.
        return vaiService.readByUniqueName(vAgent.getAgentPackageUniqueName()).size() == 0;
    }

    private void sendDownloadVaiCommand(EndpointVagent vAgent) {
        FileTaskKeys.BaseKey taskKey = TargetFilesComponent.toVagentPackageKey(vAgent.getEndpointServer().getId(), vAgent.getAgent());
        EndpointFilesTask task = new EndpointFilesTask(taskKey);
        esService.execute(task);
    }

    /**
     * Package-private because the recovery service also calls it after storing a vai.
     */
    void sendDownloadConfigCommand(Long serverId, Agent agent) {
        FileTaskKeys.BaseKey taskKey = TargetFilesComponent.toVagentConfigKey(serverId, agent);
        EndpointFilesTask task = new EndpointFilesTask(taskKey);
        esService.execute(task);
    }
}
