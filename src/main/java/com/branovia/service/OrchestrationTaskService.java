/*
 * Builds the command-line verb and the environment variables for an orchestration plug-in run on a
 * task item, and turns the run's exit code and output into a localized result message. Three
 * actions are handled: REGISTER, DEREGISTER and SET_GROUPS. Groups for REGISTER and SET_GROUPS
 * come from the task item's package. For DEREGISTER they come from the agent's current
 * installation on the endpoint server, found through the DAO by agent name and version.
 */
package com.branovia.service;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.localization.services.Messages;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vlink.VlinkProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrchestrationTaskService {

    @Autowired
    private EndpointVagentDao installationDao;

    @Autowired
    CustomPropertiesJsonUtils customPropertiesJsonUtils;

    @Autowired
    private VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter;

    /**
     * These are the environment variable keys the plug-in receives; the endpoint's custom
     * properties are added alongside them.
     */
    public static final String ORCH_ENDPOINT_HOSTNAME = "ORCH_ENDPOINT_HOSTNAME";
    public static final String ORCH_ENDPOINT_IP = "ORCH_ENDPOINT_IP";
    public static final String ORCH_GROUPS = "ORCH_GROUPS";
    public static final String ORCH_ENDPOINT_OS = "ORCH_ENDPOINT_OS";
    public static final String ORCH_ENDPOINT_HARDWARE = "ORCH_ENDPOINT_HARDWARE";
    public static final String ORCH_ENDPOINT_INSTANCE_UUID = "ORCH_ENDPOINT_INSTANCE_UUID";
    public static final String ORCH_ENDPOINT_AWS_REGION = "ORCH_ENDPOINT_AWS_REGION";


    /**
     * Returns the command line argument to be passed to the orchestration plug-in.
     */
    public String createOrchestrationArgs(AgentTaskItem taskItem) {
        // Any action other than the three orchestration ones throws IllegalArgumentException.
        AgentTaskAction action = taskItem.getTask().getAction();
        switch (action) {
            case REGISTER:
                return  "register";
            case DEREGISTER:
                return "deregister";
            case SET_GROUPS:
                return  "set_groups";
            default:
                throw new IllegalArgumentException("Cannot create orchestration arguments for non-orchestration action "+action);
        }

    }


    /**
     * Returns a map of environment variables to be passed to the orchestration plug-in.
     */
    public Map<String, String> createOrchestrationEnv(AgentTaskItem agentTaskItem) {

        EndpointServer endpointServer = agentTaskItem.getEndpointServer();

        // A null endpoint server fails here with a NullPointerException.
        String hostName = endpointServer.getDnsNameOrVmName();
        List<String> ips = endpointServer.getIps();
        String group = getGroups(agentTaskItem, endpointServer);

        Map<String, String> args = new HashMap<>();
        args.put(ORCH_ENDPOINT_HOSTNAME, hostName);
        // Only the first IP is passed; a null or empty list stores a null value, which HashMap
        // accepts.
        args.put(ORCH_ENDPOINT_IP, CollectionUtils.isEmpty(ips) ? null : ips.get(0));
        args.put(ORCH_ENDPOINT_INSTANCE_UUID, endpointServer.getInstanceUuid());
        // The region key is left out entirely when the region is null, empty or whitespace.
        if (!StringUtils.isBlank(endpointServer.getAwsRegion())) {
            args.put(ORCH_ENDPOINT_AWS_REGION, endpointServer.getAwsRegion());
        }
        args.put(ORCH_GROUPS ,group);
        // The OS name and architecture must be non-null, since toString is called on them.
        args.put(ORCH_ENDPOINT_OS, endpointServer.getOsName().toString());
        args.put(ORCH_ENDPOINT_HARDWARE, endpointServer.getOsArchitecture().toString());

        // Custom properties go in last, so a property whose key matches one of the ORCH_ keys
        // replaces that value.
        args.putAll(customPropertiesJsonUtils.toMap(endpointServer.getProperties()));

        return args;
    }

    private String getGroups(AgentTaskItem agentTaskItem, EndpointServer endpointServer){
        // The group stays empty for DEREGISTER when no installation is found, and for any other
        // action.
        String group = "";
        AgentTask task = agentTaskItem.getTask();
        AgentTaskAction action = task.getAction();
        switch (action) {
            case REGISTER:
            case SET_GROUPS:
                // These actions need a package on the task item; its back-end policy group is used
                // as is.
                group = agentTaskItem.getAgentPackage().getBackendPolicyGroup();
            break;
            case DEREGISTER:
                AgentPackage installedPackage = agentTaskItem.getAgentPackage();
                if(installedPackage != null){
                    Agent agent = installedPackage.getAgent();
                    if(agent != null){
                        // Looks up the current installation for this agent name and version, so
                        // the groups come from that record rather than from the package.
                        EndpointVagent currentInstallation = installationDao.getAgentInstallation(endpointServer, agent.getName(), agent.getVersion());
                        if(currentInstallation != null){
                            group = currentInstallation.getGroupNamesAsAString();
                        }
                    }
                }
            break;
            default:
        }

        return group;
    }

    public String calculateErrorData(VlinkProtocol.RunnableResult runnableResult,  AgentTaskItem detachedAgentTaskItem ) {
        AgentPackage agentPackage = detachedAgentTaskItem.getAgentPackage();
        // The converter keeps most values as they are, but maps ints below -2,000,000,000 to their
        // unsigned 32-bit value. For example, -2147483648 becomes 2147483648 and reaches the
        // failure branch.
        long scriptExitCode = vLinkExitResultExitCodeConverter.convert(runnableResult.getExitCode());
        // Plug-in output is wrapped in its own message and appended only on success or failure,
        // not for exit code 1.
        String scriptOutput = !Strings.isNullOrEmpty(runnableResult.getOutMsg()) ? Messages.message("service_plugin_output", new String[]{runnableResult.getOutMsg()}) : ""  ;
        // The package and its back end must be non-null for every action, even DEREGISTER, whose
        // machine name may be replaced below.
        EndpointServer backendServer = agentPackage.getBackend();
        AgentTaskAction action = detachedAgentTaskItem.getTask().getAction();
        String machineName = backendServer.getDnsNameOrVmName();
        String group = detachedAgentTaskItem.getAgentPackage().getBackendPolicyGroup();
        // This is the lowercased enum name, for example "set_groups" for SET_GROUPS, used in the
        // exit code 1 and failure messages.
        String actionStr = action.name().toLowerCase();
        if (AgentTaskAction.DEREGISTER.equals(action)) {
            // For deregister, the installation's groups and back end are reported instead of the
            // package's when an installation exists.
            EndpointVagent agentInstallation = installationDao.getAgentInstallation(detachedAgentTaskItem.getEndpointServer(), detachedAgentTaskItem.getAgent().getName(), detachedAgentTaskItem.getAgent().getVersion());
            if (agentInstallation != null) {
                group = agentInstallation.getGroupNamesAsAString();
                EndpointServer backend = agentInstallation.getBackend();
                if (backend != null) {
                    machineName = backend.getDnsNameOrVmName();
                }
            }
        }
        String errorData = "";
        // Exit code 0 selects the per-action success message, 1 yields the action-not-supported
        // message, and any other code is reported as a failure that includes the code.
        if (scriptExitCode == 0) {
            if( AgentTaskAction.REGISTER.equals(action) ) {
                errorData = Messages.message("service_registration_succeeded", new String[]{machineName, group});
            } else if (  AgentTaskAction.DEREGISTER.equals(action)  ) {
                errorData = Messages.message("service_deregistration_succeeded", new String[]{machineName, group});
            } else if (  AgentTaskAction.SET_GROUPS.equals(action)  ) {
                errorData = Messages.message("service_set_groups_succeeded", new String[]{machineName, group});
            }
            if(!Strings.isNullOrEmpty(scriptOutput) ){
                errorData += ("\n" +scriptOutput);
            }
        } else if(scriptExitCode == 1) {
            errorData = Messages.message("service_orchestration_action_not_supported", new String[]{actionStr});
        } else {
            errorData = Messages.message("service_orchestration_failed", new String[]{actionStr, machineName, group, "" +scriptExitCode});
            if(!Strings.isNullOrEmpty(scriptOutput) ){
                errorData += ("\n" +scriptOutput);
            }
        }
        AgentTaskItemStatus status = detachedAgentTaskItem.getStatus();
        // A FAILED item gets a plain English prefix naming the plug-in step, placed ahead of
        // whatever message was built above.
        if ( AgentTaskItemStatus.FAILED.equals(status) ) {
            if ( AgentTaskAction.REGISTER.equals(detachedAgentTaskItem.getTask().getAction()) ) {
                errorData = "Failed to run registration plug-in on back-end \n" + errorData;
            } else if (  AgentTaskAction.DEREGISTER.equals(detachedAgentTaskItem.getTask().getAction())) {
                errorData = "Failed to run deregister plug-in on back-end \n" + errorData;
            } else if (  AgentTaskAction.SET_GROUPS.equals(detachedAgentTaskItem.getTask().getAction())) {
                errorData = "Failed to run set_groups plug-in on back-end \n" + errorData;
            }
        }
        return errorData;
    }

}
