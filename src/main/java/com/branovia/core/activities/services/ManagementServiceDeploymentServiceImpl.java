/*
 * Turns agent operations into activities through ActivityService: remove, start, deploy and
 * replace, each on the machines a filter selects. Single operations go through createActivity.
 * replace builds an ordered list of commands: mark old agents for removal, start the new package,
 * then remove the old agents. It submits that list through the ordered variant and then wires task
 * items so that, per machine, each task waits on the previous one. Checked exceptions from the
 * service are rethrown as unchecked Spring or runtime exceptions.
 */
package com.branovia.core.activities.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
final class ManagementServiceDeploymentServiceImpl implements ManagementServiceDeploymentService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ActivityService activityService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private CollectionUtil collectionUtil;

    @Override
    @Transactional
    @PermitAll
    public Activity remove(AgentTaskAction agentTaskAction, Filter filter, Agent agent) {
        return createAgentActivity(agentTaskAction, filter, agent);
    }

    @Override
    @Transactional
    @PermitAll
    public Activity start(Filter filter, Agent agent) {
        return createAgentActivity(AgentTaskAction.START, filter, agent);
    }

    @Override
    @Transactional
    @PermitAll
    public Activity deploy(Filter filter, AgentPackage agentPackage) {
        // The guard skips reading the logged-in user and building the string when debug logging is
        // off.
        if (logger.isDebugEnabled()) {
            logger.debug(authorizationService.readLoggedInUser().getUsername() + " attempts to deploy " + agentPackage
                    + " with filter " + filter);
        }

        // Deployment is expressed as a START command carrying the agent-to-package-id map.
        return createActivity(getDeploymentActivityCommand(filter, agentPackage));
    }

    /**
     * Replace one agent version with another. 
     */
    @Override
    @Transactional
    @PermitAll
    public Activity replace(Filter filter, Collection<Agent> agentsToReplace, AgentPackage agentPackageToDeploy) {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s attempts to replace %s with filter %s to management service %s",
                    authorizationService.readLoggedInUser().getUsername(), agentsToReplace, filter,
                    agentPackageToDeploy.getFullName()));
        }

        // The order here matters because the commands go to the ordered creation call and the
        // later dependency wiring follows task order. With two old agents, the list is mark A,
        // mark B, start new, remove A, remove B.
        List<ActivityCommand> activityCommands = new ArrayList<>();

        // remove all other agents on <machines>
        for (Agent agentToReplace: agentsToReplace) {
            activityCommands.add(getRemoveKeepPackageActivityCommand(filter, agentToReplace));
        }
    
        // install new package on <machines>
        activityCommands.add(getDeploymentActivityCommand(filter, agentPackageToDeploy));

        // delete package from <machines> previously holding package
        for (Agent agentToReplace: agentsToReplace) {
            activityCommands.add(getRemoveActivityCommand(filter, agentToReplace));
        }

        // Dependencies are added after the activity exists, because the task items are only
        // available then.
        return makeAgentTasksDependent(createActivityByThisOrdered(activityCommands));
    }

    /**
     * Sorts the activity's own task list by id, so the activity is changed in place. It then links
     * each task to the one before it. For tasks with ids 5, 7 and 9, items of 7 get dependees from
     * 5, and items of 9 get dependees from 7.
     */
    private Activity makeAgentTasksDependent(Activity activity) {
        List<AgentTask> tasks = activity.getTasks();
        tasks.sort(Comparator.comparing(AgentTask::getId));
        for (int taskI=1; taskI<tasks.size(); taskI++) {
            makeTaskItemsDependent(tasks.get(taskI - 1).getItems(), tasks.get(taskI).getItems());
        }
        return activity;
    }

    private void makeTaskItemsDependent(List<AgentTaskItem> taskItemsPrev, List<AgentTaskItem> taskItems) {
        // Items are grouped by endpoint server id, so dependencies link only items on the same
        // machine.
        Function<AgentTaskItem, Long> partitioner = ti -> ti.getEndpointServer().getId();
        Map<Long, List<AgentTaskItem>> prevPartitionByVm =
                taskItemsPrev.stream().collect(Collectors.groupingBy(partitioner));
        Map<Long, List<AgentTaskItem>> partitionByVm =
                taskItems.stream().collect(Collectors.groupingBy(partitioner));
        // For each machine in the previous task, every item of the current task on that machine is
        // made to wait on all previous items for that machine.
        for (Long vmId: prevPartitionByVm.keySet()) {
            List<AgentTaskItem> taskItemsPrevForEp = prevPartitionByVm.get(vmId);
            for (AgentTaskItem taskItem: partitionByVm.get(vmId)) {
                makeTaskItemDependent(taskItemsPrevForEp, taskItem);
            }
        }
    }

    /**
     * If the item has no dependees, the previous items are copied into a fresh list and handed
     * with the item's dependee list to collectionUtil.mergeLists, compared by id. Otherwise it
     * recurses into the existing dependees, so the previous items are attached at the deepest
     * items of the chain.
     */
    private void makeTaskItemDependent(List<AgentTaskItem> taskItemsPrev, AgentTaskItem taskItem) {
        List<AgentTaskItem> dependees = taskItem.getDependees();
        if (dependees.size() == 0) {
            List<AgentTaskItem> updatedDependees = new ArrayList<>(taskItemsPrev.size());
            for (AgentTaskItem prevTaskItem: taskItemsPrev) {
                updatedDependees.add(prevTaskItem);
            }
            collectionUtil.mergeLists(updatedDependees, taskItem.getDependees(),
                    Comparator.comparing(AgentTaskItem::getId), null);
        } else {
            for (AgentTaskItem dependee: dependees) {
                makeTaskItemDependent(taskItemsPrev, dependee);
            }
        }
    }

    private Activity createAgentActivity(AgentTaskAction action, Filter filter, Agent agent) {
        if (logger.isDebugEnabled()) {
            logger.debug(authorizationService.readLoggedInUser().getUsername() + " attempts to "
                    + action.toString().toLowerCase() + " " + agent + " with filter " + filter);
        }

        // A single agent with a null package map. It is used for start and for remove with any
        // action the caller passes.
        return createActivity(new AgentActivityCommand(action, filter, Collections.singleton(agent), null));
    }

    private ActivityCommand getRemoveActivityCommand(Filter filter, Agent agent) {
        // REMOVE is the final step of replace, queued after the new package is started.
        return new AgentActivityCommand(AgentTaskAction.REMOVE, filter, Collections.singleton(agent), null);
    }

    private ActivityCommand getRemoveKeepPackageActivityCommand(Filter filter, Agent agent) {
        // MARK_FOR_REMOVAL is the first step of replace, queued before the new package is started.
        return new AgentActivityCommand(AgentTaskAction.MARK_FOR_REMOVAL, filter, Collections.singleton(agent), null);
    }

    private ActivityCommand getDeploymentActivityCommand(Filter filter, AgentPackage agentPackage) {
        return new AgentActivityCommand(AgentTaskAction.START, filter,
                Collections.singleton(agentPackage.getAgent()),
                Collections.singletonMap(
                        agentPackage.getAgent(),
                        agentPackage.getId()));
    }

    private Activity createActivity(ActivityCommand... activityCommands) {
        try {
            return activityService.createActivity(activityCommands);
        } catch(PermissionException | BranoviaException e) {
            // Both failure kinds surface as AccessDeniedException. The ordered variant below maps
            // BranoviaException to RuntimeException instead.
            throw new AccessDeniedException(e.getMessage(), e);
        }
    }

    private Activity createActivityByThisOrdered(List<ActivityCommand> activities) {
        // Converts the list to an array so the varargs overload below makes the service call.
        return createActivityByThisOrdered(activities.toArray(new ActivityCommand[activities.size()]));
    }

    private Activity createActivityByThisOrdered(ActivityCommand... activityCommands) {
        try {
            return activityService.createActivityByThisOrdered(activityCommands);
        } catch(PermissionException e) {
            throw new AccessDeniedException(e.getMessage(), e);
        } catch(BranoviaException e) {
            // Unlike createActivity, a non-permission BranoviaException becomes a plain
            // RuntimeException here.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
