/*
 * Turns activity and agent-task entities into the DTOs returned by the activity endpoints. toDtos
 * maps created activities to their task and task-item ids. convertToActivityAgentTaskDto builds
 * one task row: an action name taken from the task's first item, a two-server summary with counts,
 * progress counters fetched through AgentTaskItemService, the initiating user, and a per-item DTO
 * list built by convertSingleCagentTaskElement. A null endpoint server is treated throughout as a
 * removed server, and BackendService is consulted only to name backend-discovery actions.
 */
package com.branovia.core.activities.controllers;

import com.google.common.base.Strings;
import com.branovia.core.activities.dtos.ActivityAgentTaskDto;
import com.branovia.core.activities.dtos.ActivityAgentTaskProgressDto;
import com.branovia.core.activities.dtos.ActivityDto;
import com.branovia.core.activities.dtos.AgentTaskItemDto;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityConverter {
    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private BackendService backendService;


    /**
     * Collects every task id and, flattened across all tasks, every item id, each in iteration
     * order.
     */
    public ActivityDto toDto(Activity activity) {
        ActivityDto activityDto = new ActivityDto();
        activityDto.setId(activity.getId());
        List<Long> tasksIds = new ArrayList<>();
        List<Long>  tasksItemsIds = new ArrayList<>();
        for (AgentTask agentTask: activity.getTasks()) {
            tasksIds.add(agentTask.getId());
            for (AgentTaskItem taskItem: agentTask.getItems())
                tasksItemsIds.add(taskItem.getId());
        }
        return new ActivityDto()
                .setId(activity.getId())
                .setTaskIds(tasksIds)
                .setTaskItemIds(tasksItemsIds);
    }

    /**
     * Null or empty input returns the immutable empty list; otherwise the result has one DTO per
     * activity, in the same order.
     */
    public List<ActivityDto> toDtos(List<Activity> activities) {
        List<ActivityDto> result = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(activities)) {
            result = new ArrayList<ActivityDto>(activities.size());
            for (Activity activity: activities) {
                result.add(toDto(activity));
            }
        }
        return result;
    }


    /**
     * The map supplies the tool version per agent, so lookups depend on Agent's equality; an agent
     * missing from the map gets a null ToolVersionBo.
     */
    public ActivityAgentTaskDto convertToActivityAgentTaskDto(AgentTask agentTask, Map<Agent, ToolVersionBo> agentToToolVersion) {
        ActivityAgentTaskDto activityAgentTaskDto = new ActivityAgentTaskDto();
        activityAgentTaskDto.setId(agentTask.getId());
        AgentTaskAction action = agentTask.getAction();
        List<AgentTaskItem> agentTaskItems = agentTask.getItems();
        // The action name comes only from the first item; a task with no items leaves the action
        // name unset.
        agentTaskItems.stream().findFirst().ifPresent(item -> {
            Agent agent = item.getAgent();
            String actionName = getActionName(action, item, agent, agentToToolVersion.get(agent));
            activityAgentTaskDto.setActionName(actionName);
        });

        // This call also sets the server count and the all-others-deleted flag on the DTO, besides
        // returning the two summary strings.
        String[] serversDetails = getServersDetails(agentTask, activityAgentTaskDto);
        activityAgentTaskDto.setServersDetails(serversDetails[0]);
        activityAgentTaskDto.setServersNamesDetails(serversDetails[1]);
        List<AgentTaskStatusCounter> agentTaskStatusCounter = agentTaskItemService.getAgentTaskStatusCounterByAgentTask(agentTask);
        activityAgentTaskDto.setAgentTaskProgress(convertToCAgentTaskProgress(agentTaskStatusCounter));
        Activity activity = agentTask.getActivity();
        // The initiator stays unset when the task has no activity or the activity has no creating
        // user.
        AppUser appUser = null;
        if (activity != null) {
            appUser = activity.getCreateUser();
        }
        if (appUser != null) {
            activityAgentTaskDto.setInitiatedBy(appUser.getFullName());
        }
        activityAgentTaskDto.setCreateDate(agentTask.getCreateDate());
        activityAgentTaskDto.setEndDate(agentTask.getEndDate());
        activityAgentTaskDto.setAgentTaskItems(convertToAgentTaskElements(agentTaskItems, agentToToolVersion));

        return activityAgentTaskDto;
    }

    /**
     * Each counter row fills the field for its status. A status not listed leaves its field
     * untouched, and a repeated status overwrites the earlier count. QUEUED items are reported as
     * in progress. Counts are narrowed from the counter value to int.
     */
    private ActivityAgentTaskProgressDto convertToCAgentTaskProgress(List<AgentTaskStatusCounter> agentTaskStatusCounterList) {
        ActivityAgentTaskProgressDto agentTaskProgressDto = new ActivityAgentTaskProgressDto();
        for (AgentTaskStatusCounter agentTaskStatusCounter : agentTaskStatusCounterList) {
            int statusCounter = (int) agentTaskStatusCounter.getCounter();
            switch (agentTaskStatusCounter.getAgentTaskItemStatus()) {
                case CANCELLED:
                    agentTaskProgressDto.setCanceledTasks(statusCounter);
                    break;
                case DONE:
                    agentTaskProgressDto.setCompletedTasks(statusCounter);
                    break;
                case FAILED:
                    agentTaskProgressDto.setFailedTasks(statusCounter);
                    break;
                case QUEUED:
                    agentTaskProgressDto.setInProgressTasks(statusCounter);
                    break;
                case UNKNOWN:
                    agentTaskProgressDto.setUnknownTasks(statusCounter);
                    break;
            }
        }
        return agentTaskProgressDto;
    }


    /**
     * Fixed actions map straight to message keys. INVOKE_RUNNABLE looks up the item's backend, and
     * names it REMOVED when the lookup returns null. Any other action is labelled by, in order:
     * the tool display name when one is present, the bare label when an agent exists, the task's
     * command id, and finally a generic action-to-agent message. The command-id branch reads
     * item.getTask(), so the item must have a task there.
     */
    private String getActionName(AgentTaskAction action, AgentTaskItem item, Agent agent, ToolVersionBo toolVersionBo) {
        String actionName;
        if (AgentTaskAction.INSTALL_VLINK.equals(action)) {
            actionName = Messages.message("gwtrpc_install_vlink");
        } else if (AgentTaskAction.UPGRADE_VLINK.equals(action)) {
            actionName = Messages.message("gwtrpc_upgrade_vlink");
        } else if (AgentTaskAction.RECONFIGURE_VLINK.equals(action)) {
            actionName = Messages.message("gwtrpc_reconfigure_vlink");
        } else if (AgentTaskAction.REMOVE_VLINK.equals(action)) {
            actionName = Messages.message("gwtrpc_remove_vlink");
        } else if (AgentTaskAction.UPGRADE_LOADER.equals(action)) {
            actionName = Messages.message("gwtrpc_upgrade_loader");
        } else if (AgentTaskAction.UPDATE_STATE.equals(action)) {
            actionName = Messages.message("gwtrpc_update_state");
        } else if (AgentTaskAction.REMOVE_SERVER.equals(action)) {
            actionName = Messages.message("gwtrpc_remove_server");
        } else if (AgentTaskAction.TAKEOVER.equals(action)) {
            actionName = Messages.message("gwtrpc_takeover_package");
        } else if (AgentTaskAction.RUN_AUTOMATION_TASK.equals(action)) {
            actionName = Messages.message("gwtrpc_run_automation_task");
        } else if (AgentTaskAction.NOTIFY_REBOOT.equals(action)) {
            actionName = Messages.message("gwtrpc_notify_reboot");
        } else if (AgentTaskAction.PRE_PATCHING_NOTIFICATION.equals(action)) {
            actionName = Messages.message("gwtrpc_prepatch_notification");
        } else if (AgentTaskAction.UPDATE_VAGENT_CONFIG_ID.equals(action)) {
            actionName = Messages.message("gwtrpc_update_service_name");
        } else if (AgentTaskAction.SET_GROUPS.equals(action)) {
            actionName = Messages.message("gwtrpc_set_groups");
        } else if (AgentTaskAction.INVOKE_RUNNABLE == action) {
            Backend backend = backendService.readById(item.getBackendId());
            String backendName = backend != null ? backend.getName() : "REMOVED";
            actionName = Messages.message("gwtrpc_run_backend_discovery", backendName);
        } else if ((toolVersionBo != null) && (!Strings.isNullOrEmpty(toolVersionBo.getDisplayName()))) {
            // Example: an action printing as FOO with display name Bar yields "Foo Bar".
            actionName = getLabel(action) + " " + toolVersionBo.getDisplayName();
        } else if (agent != null) {
            actionName = getLabel(action);
        } else if (item.getTask().getCommandId() != null) {
            actionName = Messages.message("gwtrpc_run_command", item.getTask().getCommandId());
        } else {
            actionName = Messages.message("gwtrpc_action_to_agent", getLabel(action));
        }

        return actionName;
    }

    /**
     * Lowercases the enum's text and capitalizes the first character, so a value printing as
     * ABC_DEF becomes "Abc_def". Underscores are kept.
     */
    private String getLabel(AgentTaskAction action) {
        String str = action.toString().toLowerCase();
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Produces one DTO per item, in order. Each item's tool version is looked up by its getAgent()
     * value, while the per-item name uses getItemAgent().
     */
    public List<AgentTaskItemDto> convertToAgentTaskElements(List<AgentTaskItem> items, Map<Agent, ToolVersionBo> agentToToolBo) {
        return items.stream().map(agentTaskItem -> {
            ToolVersionBo toolVersionBo = agentToToolBo.get(agentTaskItem.getAgent());
                    return convertSingleCagentTaskElement(agentTaskItem, toolVersionBo);
                }
        ).collect(Collectors.toList());
    }

    /**
     * A null endpoint server still yields a DTO: description, name and target read "Removed
     * endpoint", and IP and machine id stay unset. Task-dependent fields (job, name, tool, ticket,
     * initiator) are filled only when the item has a task.
     */
    public AgentTaskItemDto convertSingleCagentTaskElement(AgentTaskItem item, ToolVersionBo toolVersionBo) {
        AgentTaskItemDto itemDto= new AgentTaskItemDto();
        EndpointServer vm = item.getEndpointServer();
        String serverDescription = getServerObjectDescription(vm);
        String target = getVmDetailedName(vm);
        if (vm != null) {
            // Strips the brackets from the collection's text form, so a collection printing as [a,
            // b] becomes "a, b".
            String multipleIpString = (vm.getIps() == null) ? null : vm.getIps().toString().replace("[", "")
                    .replace("]", "");
            itemDto.setIp(multipleIpString);
        }
        itemDto.setServerDescription(serverDescription);
        itemDto.setServerName(getServerName(vm));
        itemDto.setId(item.getId());
        AgentTask task = item.getTask();
        if (task != null) {
            Activity activity = task.getActivity();
            if (activity != null) {
                itemDto.setTicketId(activity.getTicketId());
                AppUser appUser = activity.getCreateUser();
                if (appUser != null) {
                    itemDto.setInitiatedBy(appUser.getFullName());
                }
            }
            itemDto.setJobId(task.getId());
            AgentTaskAction action = task.getAction();
            Agent agent = item.getItemAgent();
            itemDto.setName(getActionName(action, item, agent, toolVersionBo));
            if (agent != null) {
                if (agent.getName() != null) {
                    // A tool is set only when the agent has a name; a missing tool version gives
                    // an empty display name, and a missing package gives an empty package name.
                    itemDto.setTool(toDto(agent, toolVersionBo != null ? toolVersionBo.getDisplayName() : ""));
                    itemDto.setPackageName(item.getAgentPackage() != null ? item.getAgentPackage().getName() : "");
                }
            }
        }
        itemDto.setTarget(target);
        if (vm != null) {
            itemDto.setTargetMachineId(vm.getMachineId());
        }
        itemDto.setStatus(item.getStatus());
        itemDto.setCreateDate(item.getCreateDate());
        itemDto.setStartDate(item.getStartDate());
        itemDto.setEndDate(item.getEndDate());
        itemDto.setErrorData(item.getErrorData());
        return itemDto;
    }

    /**
     * Returns null for a null agent; otherwise packs the agent's name and version with the given
     * display name.
     */
    public static Tool toDto(Agent model, String displayName) {
        if (model == null) return null;
        String name = model.getName();
        String version = model.getVersion();
        return new Tool(name, version, displayName);
    }

    /**
     * Gives the description followed by the name in parentheses, e.g. "desc (srv1)". It gives the
     * bare description when the name is null, and "Removed endpoint" for a null server.
     */
    private String getVmDetailedName(EndpointServer vm) {
        if (vm == null)
            return getServerObjectDescription(vm);

        String name = vm.getObjectDescription();
        if (vm.getName() != null) {
            return name + " " + makeInBrakets(vm.getName());
        }
        return name;
    }

    private String makeInBrakets(String text) {
        return "("+text+")";
    }


    /**
     * @param currentAgentTask
     * @return string[] with the following information: first index contains the descriptions of the first 2 servers,
     *  second index contains the names of the first 2 servers
     */

    private String[] getServersDetails(AgentTask currentAgentTask , ActivityAgentTaskDto activityAgentTaskDto) {
        // Trace for items on servers A, A, null, B, C, null. A is recorded. The second A is
        // skipped as a duplicate description. The first null raises the deleted count to 1. B is
        // recorded, so the details read "A; B". C is added to the id set. The second null raises
        // the deleted count to 2. The server count is then 1 + 2 = 3.
        StringBuilder serverDetails = new StringBuilder();
        StringBuilder serverDetailsNames = new StringBuilder();
        // Receives ids only from items met after two distinct servers have been recorded, so the
        // first two servers are never in this set.
        Set<Long> exitingServersSet = new HashSet<>();
        int deletedServersCount = 0;
        //flag semicolon relevant for first two servers only
        List<String> serversNameList = new ArrayList<>();

        for (AgentTaskItem currentAgentTaskItem : currentAgentTask.getItems()) {
            // Null items are skipped entirely and counted nowhere.
            if (currentAgentTaskItem != null) {
                EndpointServer endpointServer = currentAgentTaskItem.getEndpointServer();
                if (isDeleted(endpointServer)) {
                    deletedServersCount++;
                }
                aggregateServer(exitingServersSet, serversNameList, endpointServer, serverDetails, serverDetailsNames);
            }
        }

        int exitingServersCount = exitingServersSet.size();
        int totalInvolvedServers = exitingServersCount + deletedServersCount;
        // With two recorded servers, the count is later distinct ids plus every null-server item.
        // With one recorded server, the count is set only when some items had no server, and it
        // then counts only those items.
        if (serversNameList.size() == 2) {
            if (totalInvolvedServers > 0) {
                activityAgentTaskDto.setNumberOfServers(totalInvolvedServers);
            }
        }
        //remove servers - one exist and others deleted
        else if (serversNameList.size() == 1) {
            if (deletedServersCount > 0) {
                activityAgentTaskDto.setAllOthersWereDeleted(true);
                activityAgentTaskDto.setNumberOfServers(deletedServersCount);
            }

        }

        String serversDetails = serverDetails.toString();
        // No live server was recorded, so both strings fall back to the same removed-server text.
        if (serversDetails.isEmpty()) serversDetails = "Removed server(s)";

        String serversNamesDetails = serverDetailsNames.toString();
        if (serversNamesDetails.isEmpty()) serversNamesDetails = "Removed server(s)";

        return new String[]{serversDetails,serversNamesDetails};
    }


    private void aggregateServer(Set<Long> exitingServersSet, List<String> serversNameList,
                                 EndpointServer endpointServer, StringBuilder serverDetails,
                                 StringBuilder serverNamesDetails) {
        // Until two distinct servers are recorded, each item goes to the first-two collector;
        // after that only its server id is gathered.
        if (serversNameList.size() < 2) {
            aggregateFirstTwoExistingServers(serversNameList, endpointServer, serverDetails, serverNamesDetails);
        } else {
            aggregateIdsOfExistingServers(exitingServersSet, endpointServer);
        }
    }

    private void aggregateIdsOfExistingServers(Set<Long> existingServersSet, EndpointServer endpointServer) {
        if (endpointServer != null) {
            Long serverId = endpointServer.getId();
            existingServersSet.add(serverId);
        }
    }



    /**
     * Duplicates are detected by object description, not by id, so two servers sharing a
     * description count once here. The separator goes in before the second entry only, which keeps
     * the output at "first" or "first; second".
     */
    private void aggregateFirstTwoExistingServers(List<String> serversNameList, EndpointServer endpointServer,
                                                  StringBuilder serverDetails, StringBuilder serverNamesDetails) {
        String serverObjectDescription = getServerObjectDescription(endpointServer);
        String serverName = getServerName(endpointServer);
        if (!isDeleted(endpointServer) && !serversNameList.contains(serverObjectDescription)) {
            if (serversNameList.size() == 1) {
                serverDetails.append("; ");
                serverNamesDetails.append("; ");
            }
            serversNameList.add(serverObjectDescription);
            serverDetails.append(serverObjectDescription);
            serverNamesDetails.append(serverName);
        }
    }

    /**
     * Absence of the endpoint server is the only sign of deletion used in this class.
     */
    private boolean isDeleted(EndpointServer endpointServer) {
        return endpointServer == null;
    }

    private String getServerObjectDescription(EndpointServer vm) {
        if (vm != null) return vm.getObjectDescription();
        return "Removed endpoint";
    }


    private String getServerName(EndpointServer vm) {
        if (vm != null) return vm.getName();
        return "Removed endpoint";
    }


}
