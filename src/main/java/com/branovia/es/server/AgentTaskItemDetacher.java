/*
 * Builds new, separate instances of an agent task item and of the objects it reaches (agent, task,
 * activity, user, endpoint server, installations, package, properties, scripts, credentials),
 * copying field values one by one instead of handing out the originals. The public entry points
 * are the task-item and endpoint-server overloads; each delegates to private createDetached
 * overloads, which Java selects by the argument's static type. Most overloads turn a null input
 * into a null result. Endpoint servers recurse into their agent installations, and each
 * installation's backend server is copied without installations, so the copy stops one level down.
 */
package com.branovia.es.server;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HealthScript;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AgentTaskItemDetacher {

    /**
     * The agent, task, endpoint server, package and verification script each pass through their
     * own overload, so the result shares none of those objects with the source; the id, uuid,
     * vCenter and backend id are assigned as the getters return them. The endpoint server read by
     * getEndpointServer is stored through setVm.
     */
    public static AgentTaskItem createDetached(AgentTaskItem taskItem) {
        if (taskItem == null) {
            return null;
        }
        AgentTaskItem detached = new AgentTaskItem();
        detached.setAgent(createDetached(taskItem.getAgent()));
        detached.setId(taskItem.getId());
        detached.setTask(createDetached(taskItem.getTask()));
        detached.setUuid(taskItem.getUuid());
        detached.setVCenter(taskItem.getVCenter());
        detached.setVm(createDetached(taskItem.getEndpointServer()));
        detached.setAgentPackage(createDetached(taskItem.getAgentPackage()));
        detached.setVerificationScript(createDetached(taskItem.getVerificationScript()));
        detached.setBackendId(taskItem.getBackendId());

        return detached;
    }

    private static VerificationScript createDetached(VerificationScript verificationScript) {
        if (verificationScript == null) {
            return null;
        }
        VerificationScript detached = new VerificationScript();
        detached.setCommandArg(verificationScript.getCommandArg());
        detached.setContent(verificationScript.getContent());
        // The environment variables are assigned as returned by the getter; this method makes no
        // copy of them.
        detached.setEnvVars(verificationScript.getEnvVars());
        detached.setId(verificationScript.getId());
        detached.setScriptName(verificationScript.getScriptName());

        return detached;
    }

    private static AgentPackage createDetached(AgentPackage agentPackage) {
        if (agentPackage == null) {
            return null;
        }
        AgentPackage detached = new AgentPackage();
        detached.setId(agentPackage.getId());
        detached.setAgent(createDetached(agentPackage.getAgent()));
        // The source package is passed along with its script list so that each health-script copy
        // can be linked to a package.
        detached.setAgentPackageHealthTestScripts(createDetachedHealth(agentPackage, agentPackage.getAgentPackageHealthTestScripts()));
        detached.setCustomConfigType(agentPackage.getCustomConfigType());
        detached.setName(agentPackage.getName());
        detached.setType(agentPackage.getType());
        detached.setRevision(agentPackage.getRevision());
        detached.setProperties(createDetached(agentPackage.getProperties()));
        detached.setBackend(createDetached(agentPackage.getBackend()));
        // The backend policy group is assigned directly, while the backend itself goes through the
        // endpoint-server overload with installations included.
        detached.setBackendPolicyGroup(agentPackage.getBackendPolicyGroup());
        detached.setOrchestrationScript(createDetached(agentPackage.getOrchestrationScript()));
        detached.setOrchestrationDelayInSecs(agentPackage.getOrchestrationDelayInSecs());
        detached.setOrchestrationDescription(agentPackage.getOrchestrationDescription());
        return detached;
    }

    private static OrchestrationScript createDetached(OrchestrationScript orchestrationScript) {
        if (orchestrationScript == null) {
            return null;
        }
        OrchestrationScript detached = new OrchestrationScript();
        detached.setId(orchestrationScript.getId());
        detached.setName(orchestrationScript.getName());
        detached.setFileName(orchestrationScript.getFileName());
        detached.setContent(orchestrationScript.getContent());
        return detached;
    }

    /**
     * A null list gives null, and an empty list gives a new empty list. A null element stays a
     * null element, because the single-property overload returns null for it.
     */
    private static List<AgentPackageProperty> createDetached(List<AgentPackageProperty> properties) {
        if (properties == null) {
            return null;
        }
        List<AgentPackageProperty> detached = new ArrayList<>();
        for (AgentPackageProperty agentPackageProperty : properties) {
            detached.add(createDetached(agentPackageProperty));
        }
        return detached;
    }

    private static AgentPackageProperty createDetached(AgentPackageProperty agentPackageProperty) {
        if (agentPackageProperty == null) {
            return null;
        }
        AgentPackageProperty detached = new AgentPackageProperty();
        detached.setCustom(agentPackageProperty.getCustom());
        detached.setId(agentPackageProperty.getId());
        detached.setKey(agentPackageProperty.getKey());
        detached.setValue(agentPackageProperty.getValue());
        detached.setType(agentPackageProperty.getType());
        return detached;
    }

    /**
     * Returns null if either the package or its list is null. The list being filled is passed into
     * every element copy, so each copied HealthScript ends up referencing the same list that
     * finally holds all of the package's health-script copies.
     */
    private static List<AgentPackageHealthScript> createDetachedHealth(AgentPackage agentPackage, List<AgentPackageHealthScript> agentPackageHealthTestScripts) {
        if(agentPackage == null || agentPackageHealthTestScripts == null){
            return null;
        }
        List<AgentPackageHealthScript> detached = new ArrayList<>();
        for(AgentPackageHealthScript agentPackageHealthScript: agentPackageHealthTestScripts){
            // This resolves to the three-argument overload because the first argument is a List of
            // AgentPackageHealthScript.
            detached.add(createDetached(detached, agentPackage, agentPackageHealthScript));
        }
        return detached;
    }

    private static AgentPackageHealthScript createDetached(List<AgentPackageHealthScript> agentPackageHealthScripts, AgentPackage agentPackage, AgentPackageHealthScript agentPackageHealthScript) {
        if(agentPackageHealthScripts == null || agentPackage == null || agentPackageHealthScript == null){
            // A null script in the source list becomes a null entry in the result at the same
            // position.
            return null;
        }
        AgentPackageHealthScript detached = new AgentPackageHealthScript();
        detached.setId(agentPackageHealthScript.getId());
        // The link points to the package passed in, which is the source package given to
        // createDetachedHealth, and not the copy built in createDetached(AgentPackage).
        detached.setAgentPackage(agentPackage);
        detached.setHealthScriptStartDelay(agentPackageHealthScript.getHealthScriptStartDelay());
        detached.setHealthTestScriptInterval(agentPackageHealthScript.getHealthTestScriptInterval());
        // Every package health script gets its own new HealthScript copy, even when several of
        // them hold the same source HealthScript.
        detached.setHealthTestScript(createDetached(agentPackageHealthScripts, agentPackageHealthScript.getHealthTestScript()));
        return detached;
    }

    private static HealthScript createDetached(List<AgentPackageHealthScript> agentPackageHealthScripts, HealthScript healthTestScript) {
        if(agentPackageHealthScripts == null || healthTestScript == null){
            return null;
        }
        HealthScript detached = new HealthScript();
        detached.setId(healthTestScript.getId());
        detached.setAgent(createDetached(healthTestScript.getAgent()));
        // The list assigned here is the shared, partly filled list from createDetachedHealth, and
        // it is not the source HealthScript's own list.
        detached.setAgentPackageHealthTestScripts(agentPackageHealthScripts);
        detached.setContent(healthTestScript.getContent());
        detached.setFileName(healthTestScript.getFileName());
        detached.setName(healthTestScript.getName());
        detached.setOs(healthTestScript.getOs());
        return detached;
    }

    /**
     * Same as passing true, so agent installations and one level of their backends are copied too.
     */
    public static EndpointServer createDetached(EndpointServer endpointServer) {
        return createDetached(endpointServer, true);
    }

    public static EndpointServer createDetached(EndpointServer endpointServer, boolean includeInstallations) {
        if (endpointServer == null) {
            return null;
        }

        EndpointServer detached = new EndpointServer();

        detached.setCoreServerId(endpointServer.getCoreServerId());
        detached.setCredentials(createDetached(endpointServer.getCredentials()));
        detached.setDiscoverySource(createDetached(endpointServer.getDiscoverySource()));
        detached.setHostName(endpointServer.getHostName());
        detached.setDnsName(endpointServer.getDnsName());
        detached.setGuestOS(endpointServer.getGuestOS());
        detached.setGuestOSFullName(endpointServer.getGuestOSFullName());
        detached.setHostLabel(endpointServer.getHostLabel());
        detached.setEsxHostName(endpointServer.getEsxHostName());
        detached.setHostVersion(endpointServer.getHostVersion());
        detached.setId(endpointServer.getId());
        detached.setInstanceUuid(endpointServer.getInstanceUuid());
        detached.setIps(endpointServer.getIps());
        detached.setType(endpointServer.getType());
        detached.setName(endpointServer.getName());
        detached.setVmxPath(endpointServer.getVmxPath());
        detached.setVlinkVersion(endpointServer.getVlinkVersion());
        // Flags are carried over in their list form through the list getter and setter pair.
        detached.setVlinkFlagsFromList(endpointServer.getVlinkFlagsAsList());
        // Raw password values are copied as plain fields, along with the rest of the server data.
        detached.setAwsWindowsAdminRawPassword(endpointServer.getAwsWindowsAdminRawPassword());
        detached.setToolsOverviewLastUpdated(endpointServer.getToolsOverviewLastUpdated());
        
        // When this is false, the copy keeps whatever installations a new EndpointServer starts
        // with; this is what stops the recursion through backends.
        if (includeInstallations) {
            detached.setAgentInstallations(createDetached(endpointServer.getAgentInstallations()));
        }

        // Properties are assigned as the getter returns them; they are not copied entry by entry.
        detached.setProperties(endpointServer.getProperties());
        detached.setOsArchitecture(endpointServer.getOsArchitecture());
        detached.setOsName(endpointServer.getOsName());
        detached.setOsFamily(endpointServer.getOsFamily());
        return detached;
    }

    /**
     * Expects a non-null set whose installations each have a non-null agent and group-name set,
     * because none of these is checked before it is used. Each installation becomes a new
     * EndpointVagent carrying only its id, agent name and version, backend and group names.
     */
    private static Set<EndpointVagent> createDetached(Set<EndpointVagent> agentInstallations) {
        Set<EndpointVagent> detachedInstallations = new HashSet<EndpointVagent>();

        for (EndpointVagent installation : agentInstallations) {
            EndpointVagent detachedInstallation = new EndpointVagent();
            detachedInstallation.setId(installation.getId());
            Agent attachedAgent = installation.getAgent();
            // Only the name and version are carried to the new Agent; any other agent state is
            // not.
            Agent detachedAgent = new Agent(attachedAgent.getName(), attachedAgent.getVersion());
            detachedInstallation.setAgent(detachedAgent);
            EndpointServer attachedBackend = installation.getBackend();
            if (attachedBackend != null) {
                // Passing false copies the backend without its own installations, so a chain of
                // installation, backend and installation ends after one hop.
                EndpointServer detachedBackend = createDetached(attachedBackend, false);
                detachedInstallation.setBackend(detachedBackend);
            }
            Set<String> attachedGroups = installation.getGroupNames();
            // A fresh set holds the group names, so changes to the copy's groups do not reach the
            // source installation's set.
            Set<String> detachedGroups = new HashSet<String>();
            detachedGroups.addAll(attachedGroups);
            detachedInstallation.setGroupNames(detachedGroups);
            detachedInstallations.add(detachedInstallation);
        }

        return detachedInstallations;
    }

    private static DiscoverySource createDetached(DiscoverySource discoverySource) {
        if (discoverySource == null) {
            return null;
        }
        // Delegates to DiscoverySource.clone, so how deep this copy goes is decided by that class.
        return (DiscoverySource) discoverySource.clone();
    }

    private static Credentials createDetached(Credentials credentials) {
        if (credentials == null) {
            return null;
        }
        Credentials detached = new Credentials();
        detached.setId(credentials.getId());
        detached.setAccountType(credentials.getAccountType());
        detached.setAccountName(credentials.getAccountName());
        detached.setUserName(credentials.getUserName());
        detached.setPassword(credentials.getPassword());
        detached.setSshKey(credentials.getSshKey());
        detached.setSshKeyPassphrase(credentials.getSshKeyPassphrase());
        // All credential fields, including password, SSH key and passphrase, are copied together
        // with id and uuid.
        detached.setUuid(credentials.getUuid());
        return detached;
    }

    private static AgentTask createDetached(AgentTask task) {
        if (task == null) {
            return null;
        }
        AgentTask detached = new AgentTask();
        detached.setAction(task.getAction());
        detached.setCommandId(task.getCommandId());
        detached.setId(task.getId());
        detached.setCreateDate(task.getCreateDate());
        detached.setEndDate(task.getEndDate());
        // The activity copy keeps only its create date, id, ticket id and a user reduced to id and
        // username.
        detached.setActivity(createDetached(task.getActivity()));
        return detached;
    }

    private static Activity createDetached(Activity activity) {
        if (activity == null) {
            return null;
        }
        Activity detached = new Activity();
        detached.setCreateDate(activity.getCreateDate());
        detached.setCreateUser(createDetached(activity.getCreateUser()));
        detached.setId(activity.getId());
        detached.setTicketId(activity.getTicketId());
        return detached;
    }

    private static AppUser createDetached(AppUser appUser) {
        if (appUser == null) {
            return null;
        }
        AppUser detached = new AppUser();
        detached.setId(appUser.getId());
        detached.setUsername(appUser.getUsername());
        return detached;
    }

    private static Agent createDetached(Agent agent) {
        if (agent == null) {
            return null;
        }
        // Like the installation copy, only name and version survive, through the two-argument
        // constructor.
        return new Agent(agent.getName(), agent.getVersion());
    }
}
