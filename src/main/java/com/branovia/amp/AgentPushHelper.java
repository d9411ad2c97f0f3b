/*
 * Builds and tracks the agent-push work for an Azure migration workflow: it finds or creates an
 * agent package for the selected project, starts an activity over the project's VMs, cancels it,
 * and turns its task counters into a progress snapshot. Push credentials entered for the workflow
 * are created, updated or deleted here, and the account policy rule that references them is kept
 * in step. createActivity stores the new activity on the workflow, and updateLastActivityProgress
 * and cancelActivity then read it back from there. All persistence goes through the injected
 * services and repositories; the class keeps no state of its own.
 */
package com.branovia.amp;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.AccountScope;
import com.branovia.model.Activity;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskFailureReasonCounter;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentPushHelper {

    private static final String WORKSPACE_ID = "WORKSPACE_ID";
    private static final String WORKSPACE_KEY = "WORKSPACE_KEY";
    private static final String ACC_POLICY_COMMENT = "Created automatically from Azure migration planning wizard";
    private static final String AGENT_PROXY_URL = "PROXY_URL";
    private static final String AGENT_PROXY_USERNAME = "PROXY_USERNAME";
    private static final String AGENT_PROXY_PASSWORD = "PROXY_PASSWORD";

    @Autowired
    BranoviaProperties branoviaProperties;

    @Autowired
    SecureStringService secureStringService;

    @Autowired
    ActivityService activityService;
    
    @Autowired
    AgentTaskItemService agentTaskItemService;

    @Autowired
    ToolVersionService toolVersionService;

    @Autowired
    NewAgentPackageService agentPackageService;

    @Autowired
    AzureMigrationVmRepository vmRepository;

    @Autowired
    CredentialsService credentialsService;

    @Autowired
    AccountPolicyRuleService accountPolicyRuleService;
    
	@Autowired
	EndpointServerService endpointServerService;


    /**
     * Reads only the first task of the activity and replaces the workflow's progress with a new
     * object, so no counter carries over from an earlier call. A null activity, or one with no
     * tasks, leaves the workflow's progress untouched.
     */
    public void updateLastActivityProgress(Activity activity, AzureMigrationWorkflow workflow) {

        if (activity == null || activity.getTasks() == null || activity.getTasks().isEmpty()) {
            return;
        }

        // update activity tasks progress

        AgentTask task = activity.getTasks().get(0);


        AzureWorkflowProgress progress = new AzureWorkflowProgress();

        setTaskStatusCounters(task, progress);

        setTaskFailureReasonCounters(task, progress);

        workflow.setProgress(progress);
    }


    private void setTaskStatusCounters(AgentTask task, AzureWorkflowProgress progress) {
        
        // Collectors.toMap throws IllegalStateException if two counters report the same item
        // status. A status with no counter becomes 0, and QUEUED items are reported as in
        // progress.
        Map<AgentTaskItemStatus, AgentTaskStatusCounter> statusCounters = 
        		agentTaskItemService
        		.getAgentTaskStatusCounterByAgentTask(task)
        		.stream()
        		.collect(Collectors.toMap(s->s.getAgentTaskItemStatus(), Function.identity()));

        int cancelledCnt = statusCounters.get(AgentTaskItemStatus.CANCELLED) == null ? 0 : (int) statusCounters.get(AgentTaskItemStatus.CANCELLED).getCounter();
        int failedCnt = statusCounters.get(AgentTaskItemStatus.FAILED) == null ? 0 : (int) statusCounters.get(AgentTaskItemStatus.FAILED).getCounter();
        int completedCnt = statusCounters.get(AgentTaskItemStatus.DONE) == null ? 0 : (int) statusCounters.get(AgentTaskItemStatus.DONE).getCounter();
        int inProgressCnt = statusCounters.get(AgentTaskItemStatus.QUEUED) == null ? 0 : (int) statusCounters.get(AgentTaskItemStatus.QUEUED).getCounter();

        progress.setCancelledTasks(cancelledCnt);
        progress.setFailedTasks(failedCnt);
        progress.setCompletedTasks(completedCnt);
        progress.setInProgressTasks(inProgressCnt);
    }

    /**
     * Unsupported-OS failures come only from the task items. Bad-credential and powered-off counts
     * take the larger of the item failure reasons and the current state of the endpoint servers.
     * For example, 2 items failed as ENDPOINT_POWERED_OFF while 5 of the task's endpoints are now
     * OFF, giving 5.
     */
    private void setTaskFailureReasonCounters(AgentTask task, AzureWorkflowProgress progress){
		
        Map<AgentTaskItemFailureReason, AgentTaskFailureReasonCounter> reasons = activityService.getAgentTaskFailureReasonCounter(task);
        
        int badCredentialsCnt = reasons.get(AgentTaskItemFailureReason.INVALID_CREDENTIALS) == null ? 0 : (int) reasons.get(AgentTaskItemFailureReason.INVALID_CREDENTIALS).getCounter();
        int unsupportedOsCnt = reasons.get(AgentTaskItemFailureReason.UNSUPPORTED_OS) == null ? 0 : (int) reasons.get(AgentTaskItemFailureReason.UNSUPPORTED_OS).getCounter();
        int poweredOffCnt = reasons.get(AgentTaskItemFailureReason.ENDPOINT_POWERED_OFF) == null ? 0 : (int) reasons.get(AgentTaskItemFailureReason.ENDPOINT_POWERED_OFF).getCounter();
        
        /*
         * Read extra statistics directly from endpoint servers - this data may be more precise
         */
        
        List<Long> endpointIds = extractEndpointIds(task);
        
        Long poweredOffEndpoints = 
        		endpointServerService.countByIdsWithPowerState(endpointIds, EndpointServerPowerState.OFF);

        Long badCredentialsEndpoints = 
				endpointServerService.countByIdsWithStatus(endpointIds, EndpointServerStatus.INVALID_CREDENTIALS);
        
        progress.setFailedBadCredentials(Math.max(badCredentialsCnt, badCredentialsEndpoints.intValue()));
        progress.setFailedUnsupportedOs(unsupportedOsCnt);
        progress.setFailedPoweredOff(Math.max(poweredOffCnt, poweredOffEndpoints.intValue()));
	}

	/**
	 * Items with no endpoint server are skipped, and an endpoint shared by several items is listed
	 * once per item.
	 */
	private List<Long> extractEndpointIds(AgentTask task) {
		List<Long> ids = new ArrayList<>();
		
		for (AgentTaskItem taskItem : task.getItems()) {
			EndpointServer endpointServer = taskItem.getEndpointServer();
			if (endpointServer != null) {
				ids.add(endpointServer.getId());
			}
		}
		
		return ids;
	}

    /**
     * Finds or creates the agent package first, then starts the activity on it; the checked
     * permission and platform exceptions are rethrown unchecked.
     */
    public void createActivity(AzureMigrationWorkflow workflow) {

        try {

            createActivity(createService(workflow), workflow);

        } catch (PermissionException | BranoviaException e) {
            throw new IllegalStateException("User have no permission for the operation", e);
        }
    }


    /**
     * Every task not yet COMPLETED is marked FAILED, and its unprocessed items are closed as
     * CANCELLED with a user-cancel message; completed tasks are left as they are.
     */
    public void cancelActivity(AzureMigrationWorkflow workflow) {


        for (AgentTask agentTask : workflow.getLastActivity().getTasks()) {

            if (agentTask.getStatus() != AgentTaskStatus.COMPLETED) {

                activityService.updateAgentTask(agentTask.getId(), AgentTaskStatus.FAILED);

                activityService.terminateNonProcessedAgentTaskItems(agentTask.getId(), "Cancelled by user", AgentTaskItemStatus.CANCELLED);
            }
        }

    }
    
    /**
     * Empty username and password means removing the credentials; otherwise they are created or
     * edited. The account policy rule is always looked up before credentialsSetter runs, so the
     * lookup uses the workflow's credential pair as it stood before this change.
     */
    public void updateCredentials(AzureMigrationWorkflow workflow, String username, String password, Credentials credentials, PushAccountType pushAccountType, Consumer<Credentials> credentialsSetter) {
    	 
        if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
        	
            if (credentials != null) {
            	
                AccountPolicyRule rule = readAccountPolicyRule(workflow);

                // After the setter clears these credentials, updateOrDeleteAccountPolicyRule sees
                // the remaining pair and deletes the rule if neither OS has credentials left. The
                // credentials row is deleted last, after the rule has stopped referring to it.
                credentialsSetter.accept(null);
                if (rule != null) {
                    updateOrDeleteAccountPolicyRule(workflow, rule);
                }

                credentialsService.delete(credentials.getId());
            }
        } else {
        	
            if (credentials == null) {
            	
                // New credentials are public and named from the project name and account type; the
                // password is stored only in secured form.
                credentials = new Credentials()
                        .setAccountName(createAccountName(workflow, pushAccountType.name()))
                        .setAccountType(pushAccountType)
                        .setUserName(username)
                        .setPassword(secureStringService.secure(password))
                        .setScope(AccountScope.PUBLIC);

                credentials = credentialsService.create(credentials);

                AccountPolicyRule rule = readAccountPolicyRule(workflow);
                credentialsSetter.accept(credentials);
                
                // With no rule for the old pair, a new rule is created from the workflow's
                // credentials; otherwise the found rule is repointed to them.
                if (rule == null) {
                    createAccountPolicyRule(workflow);
                } else {
                    updateAccountPolicyRule(workflow, rule);
                }
            } else {
                updateCredentials(username, password, credentials);
            }
        }
    }
    
    /**
     * The username is always overwritten, even with an empty value, while the password is only
     * re-secured when one is given (non-null), so a null password keeps the stored one.
     */
    private void updateCredentials(String username, String password, Credentials credentials) {
		credentials.setUserName(username);
		boolean wasPasswordChanged = password != null;
        if (wasPasswordChanged) {
            credentials.setPassword(secureStringService.secure(password));                                        
        }
        credentialsService.update(credentials);
    }


    /**
     * Targets the VMs of the project's selected groups, matched by their vCenter UUID, with a
     * single agent mapped to this package's id. The created activity becomes the workflow's last
     * activity, which the progress and cancel methods read.
     */
    private void createActivity(
            AgentPackage service,
            AzureMigrationWorkflow workflow) throws PermissionException, BranoviaException {

        Agent agent = service.getAgent();

        // prepare filter
        Collection<AzureMigrationVm> vms = vmRepository.findByGroups(workflow.getSelectedProject().getSelectedGroups().stream().map(g -> g.getId()).collect(Collectors.toList()));
        Filter vmFilter = getFilterByUuids(vms.stream().map(vm -> vm.getVcenterUuid()).collect(Collectors.toList()));

        Set<Agent> agents = getAgents(agent);

        Map<Agent, Long> agentToPackage = new HashMap<>();

        agentToPackage.put(agent, service.getId());

        workflow.setLastActivity(activityService.createActivity(new AgentActivityCommand(AgentTaskAction.START, vmFilter, agents, agentToPackage)));
    }

    /**
     * For UUIDs "a" and "b" the query text is { "instanceUuid" : {"$in": ["a","b"]} }.
     */
    private Filter getFilterByUuids(List<String> uids) {
        return new Filter("{ \"instanceUuid\" : {\"$in\": [\"" +  String.join("\",\"", uids) + "\"]} }", new String[]{});
    }

    /**
     * A null varargs array yields an empty set instead of failing.
     */
    private Set<Agent> getAgents(Agent ... agents) {
        Set<Agent> agentSet = new HashSet<>();
        if (agents != null) {
            Collections.addAll(agentSet, agents);
        }
        return agentSet;
    }

    /**
     * Always uses the newest version of the configured tool. An existing package with that version
     * and the same workspace id and key is reused; only when none matches is a new one built and
     * saved.
     */
    private AgentPackage createService(AzureMigrationWorkflow workflow) {

        String toolName = branoviaProperties.getAmpToolName();

        String toolVersion = findToolVersion(toolName);

        AzureMigrationProject project = workflow.getSelectedProject();

        PackageAndCopyNumber packageAndCopyNumber = findServiceWithProperties(toolName, toolVersion, project);

        AgentPackage agentPackage = packageAndCopyNumber.agentPackage;

        if (agentPackage == null) {

            agentPackage = new AgentPackage();

            List<AgentPackageProperty> properties = new ArrayList<>();

            setKey(properties, WORKSPACE_ID, project.getOmsWorkspaceId(), true, "STRING");

            // The key is stored as its encrypted content, which is also what propertiesDifferent
            // compares against when looking for a reusable package.
            setKey(properties, WORKSPACE_KEY, project.getOmsWorkspaceKey().getEncryptedContent(), true, "PASSWORD");

            setAgentProxyParams(workflow, properties);
         
            setContainerParams(properties);

            // The copy number is the highest "(n)" suffix among all packages of this tool, plus
            // one. No packages (-1) gives no suffix; one unsuffixed package (0) gives " (1)"; a
            // highest suffix of "(2)" gives " (3)".
            agentPackage.setName("Discovery for Azure Migration - " + workflow.getSelectedProject().getName() + (packageAndCopyNumber.copyNumber<0 ? "" : (" (" + (packageAndCopyNumber.copyNumber + 1) + ")")))
                    .setAgent(new Agent(toolName, toolVersion))
                    .setCustomConfigType(CustomConfigType.PROPERTIES)
                    .setProperties(properties);

            return agentPackageService.create(agentPackage);
        }

        return agentPackage;
    }

    /**
     * No proxy URL means no proxy properties at all. The username and password are added as a
     * pair, and only when a password is set, so a username without a password is dropped.
     */
    private void setAgentProxyParams(AzureMigrationWorkflow workflow, List<AgentPackageProperty> properties) {

    	String agentProxyUrl = workflow.getAgentProxyUrl();
    	if (agentProxyUrl == null) {
    		return;
    	}
    	
    	setKey(properties, AGENT_PROXY_URL, agentProxyUrl, true, "STRING");
    	
        SecureString agentProxyPassword = workflow.getAgentProxyPassword();
        if (agentProxyPassword == null) {
        	return;
        }
        
		setKey(properties, AGENT_PROXY_USERNAME, workflow.getAgentProxyUsername(), true, "STRING");
		
        setKey(properties, AGENT_PROXY_PASSWORD, agentProxyPassword.getEncryptedContent(), true, "PASSWORD");
	}

	/**
	 * Fixed, non-custom container settings with no type, unlike the workflow-derived properties,
	 * which are marked custom and typed.
	 */
	private void setContainerParams(List<AgentPackageProperty> properties) {                    
                    
        setKey(properties, "memory_and_cpu_selection", "true", false, null);
        setKey(properties, "cpu","30", false, null);
        setKey(properties, "memory","512", false, null);
        setKey(properties, "pm_restart_agent_on_fail","true", false, null);
        setKey(properties, "mem_utiliz_restarts","10", false, null);                
        setKey(properties, "log_level","ERROR", false, null);
        setKey(properties, "cpu_utiliz_period","5", false, null);
        setKey(properties, "cpu_utiliz_below","100", false, null);
        setKey(properties, "cpu_utiliz_max","75", false, null);
        setKey(properties, "cpu_disengage_period","10", false, null);                
    }
    
    private void setKey(List<AgentPackageProperty> properties, String propertyName, String propertyValue, boolean custom, String type) {
        AgentPackageProperty property = new AgentPackageProperty();
        property.setKey(propertyName).
        setValue(propertyValue).
        setCustom(custom).
        setType(type);
        properties.add(property);
    }

    /**
     * Throws when the tool has no versions. Otherwise the list is sorted by descending version,
     * using the version's own compareTo, and the first one is taken.
     */
    private String findToolVersion(String toolName) {

        List<ToolVersionBo> tools = toolVersionService.readByName(toolName);

        if (tools.isEmpty()) {
            throw new IllegalStateException(String.format("Result is empty for the tool read. Tool name is: %s.", toolName));
        }

        Collections.sort(tools, (o1, o2) -> o2.getVersion().compareTo(o1.getVersion())); //descending order
        
        return tools.get(0).getVersion();
    }

    /**
     * Pairs the reusable package (null when none matches) with the highest copy number among
     * existing packages, which is -1 when there are none.
     */
    private static class PackageAndCopyNumber {
        public PackageAndCopyNumber(AgentPackage agPack, int copyNum) {
            this.agentPackage = agPack;
            this.copyNumber = copyNum;
        }

        int copyNumber;
        AgentPackage agentPackage;
    }

    /**
     * The copy number is taken from every package of the tool, before the version filter, so a new
     * package's name never repeats a suffix already used by an older version.
     */
    private PackageAndCopyNumber findServiceWithProperties(String toolName, String toolVersion, AzureMigrationProject project) {

        List<AgentPackage> agentPackages = agentPackageService.readByAgentNameNotSecured(toolName);

        int copyNum = findCopyNumber(agentPackages);

        agentPackages = findPackagesWithVersion(agentPackages, toolVersion);

        AgentPackage found = null;

        for (AgentPackage agentPackage : agentPackages) {
            if (!propertiesDifferent(agentPackage, project)) {
                found = agentPackage;
                break;
            }
        }
        return new PackageAndCopyNumber(found, copyNum);
    }

    /**
     * Only a "(digits)" at the very end of a name counts.
     */
    private int findCopyNumber(List<AgentPackage> agentPackages) {
        int copyNumber = agentPackages.isEmpty() ? -1 : 0;
        Pattern copyNumberRx = Pattern.compile("\\((\\d+)\\)$");

        for (AgentPackage agentPackage : agentPackages) {
            Matcher matcher = copyNumberRx.matcher(agentPackage.getName());
            if (matcher.find()) {
                int candiate = Integer.parseInt(matcher.group(1));
                if (candiate > copyNumber) {
                    copyNumber = candiate;
                }
            }
        }
        return copyNumber;
    }

    /**
     * Only WORKSPACE_ID and WORKSPACE_KEY are checked. A package whose other properties differ,
     * such as proxy settings, or that lacks these keys entirely, still counts as matching.
     */
    private boolean propertiesDifferent(AgentPackage agentPackage, AzureMigrationProject project) {
        if (agentPackage == null) {
            return true;
        }

        for (AgentPackageProperty property : agentPackage.getProperties()) {
            switch (property.getKey()) {
                case WORKSPACE_ID:
                    if (!property.getValue().equals(project.getOmsWorkspaceId())) {
                        return true;
                    }
                    break;

                case WORKSPACE_KEY:
                    if (!property.getValue().equals(project.getOmsWorkspaceKey().getEncryptedContent())) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    private List<AgentPackage> findPackagesWithVersion(List<AgentPackage> agentPackages, String toolVersion) {

        List<AgentPackage> agentPackageList = new ArrayList<>();

        for (AgentPackage agentPackage : agentPackages) {

            if (agentPackage.getAgent().getVersion().equals(toolVersion)) {
                agentPackageList.add(agentPackage);
            }
        }

        return agentPackageList;
    }

    private void updateAccountPolicyRule(AzureMigrationWorkflow workflow, AccountPolicyRule rule) {

        rule.setWindowsCredentials(workflow.getWindowsCredentials());
        rule.setLinuxCredentials(workflow.getLinuxCredentials());

        accountPolicyRuleService.update(rule);
    }

    /**
     * Deletes the rule once neither the Linux nor the Windows credentials remain; otherwise it
     * points the rule at whatever is left.
     */
    private void updateOrDeleteAccountPolicyRule(AzureMigrationWorkflow workflow, AccountPolicyRule rule) {

        if (workflow.getLinuxCredentials() == null && workflow.getWindowsCredentials() == null) {

            accountPolicyRuleService.delete(rule.getId());
        } else {

            updateAccountPolicyRule(workflow, rule);
        }
    }

    /**
     * The new rule covers all servers and carries the account names of whichever credentials are
     * set, null for the missing OS.
     */
    private AccountPolicyRule createAccountPolicyRule(AzureMigrationWorkflow workflow) {

        String windowsAccountName = workflow.getWindowsCredentials() == null ? null : workflow.getWindowsCredentials().getAccountName();
        String linuxAccountName = workflow.getLinuxCredentials() == null ? null : workflow.getLinuxCredentials().getAccountName();

        return accountPolicyRuleService.create(
                "All Servers",
                linuxAccountName,
                windowsAccountName,
                null,
                null,
                null,
                null, ACC_POLICY_COMMENT
        );
    }

    private AccountPolicyRule readAccountPolicyRule(AzureMigrationWorkflow workflow) {

        return accountPolicyRuleService.readByWindowsAndLinuxCredentials(
                workflow.getWindowsCredentials(),
                workflow.getLinuxCredentials());
    }
    
    /**
     * For project "P" and type LINUX the name is "AMP_P_LINUX".
     */
    private String createAccountName(AzureMigrationWorkflow workflow, String osType) {
        return "AMP_" + workflow.getSelectedProject().getName() + "_" + osType;
    }
}
