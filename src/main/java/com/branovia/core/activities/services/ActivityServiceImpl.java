/*
 * Builds activities and tracks their progress. An activity groups agent tasks by action, and each
 * task holds one item per server and agent. Commands are sorted unless the caller gives the order,
 * resolved to server ids and permission-checked, then turned into task items by createAgentTasks.
 * That method also adds shared preliminary de-register tasks and closing set-groups or reconfigure
 * tasks whose items depend on the main item. preprocessActivity then fails or cancels items that
 * break permission, configuration or compliance rules, and asks for an external ticket. Item
 * status changes flow through updateAgentTaskItemStatusAndRemoveFromDependeeList and
 * doUpdateAgentTaskStatus, which cascade to dependents, publish finish events, raise refresh
 * events and write audit log lines.
 */
package com.branovia.core.activities.services;

import ch.lambdaj.Lambda;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.core.activities.AgentTaskItemFinishedEvent;
import com.branovia.core.activities.controllers.ActivityConverter;
import com.branovia.core.activities.dtos.ActivityAgentTaskDto;
import com.branovia.core.activities.entities.ActivityCommandsComparator;
import com.branovia.core.activities.entities.AgentTaskComparator;
import com.branovia.core.activities.repositories.AgentTaskRepository;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.groups.services.WsusGroupActivityService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.ActivityDao;
import com.branovia.dao.AgentPackageDao;
import com.branovia.dao.AgentTaskDao;
import com.branovia.dao.AgentTaskItemDao;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.evaluation.services.ComplianceEvaluationSimulator;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.entities.VerificationScript;
import com.branovia.management.externaltickets.services.ExternalTicketService;
import com.branovia.management.policies.accounts.engine.AccountPolicyEngineService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskFailureReasonCounter;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.VerificationActivityCommand;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.converters.PageConverter;
import com.branovia.service.ModelChangeInformer;
import com.branovia.utils.Localizer;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.branovia.vmanage.server.service.QueryEngineUtil;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Pair;
import org.hamcrest.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are injected into fields. Each public entry point opens its
 * own transaction, and the read-only ones mark it read-only.
 */
@Service
public class ActivityServiceImpl implements ActivityService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ActivityDao activityDao;
    @Autowired
    private AgentTaskDao agentTaskDao;
    @Autowired
    private AgentTaskRepository agentTaskRepository;
    @Autowired
    private AgentTaskItemDao agentTaskItemDao;
    @Autowired
    private AgentPackageDao agentPackageDao;
    @Autowired
    private LogService logService;
    /**
     * Resolves a MachineId to its server, used only when building an activity from a command id
     * and a set of machines.
     */
    @Autowired
    private EndpointServerComponent vmComponent;
    @Autowired
    private EndpointServerService endpointServerService;
    /**
     * Holds the EndpointVagent installation records: which agents are installed on which servers,
     * with their package, backend and policy group names.
     */
    @Autowired
    private EndpointVagentDao agentInstallationDao;
    /**
     * Receives refresh events for added or changed tasks, items, servers and library entries, so
     * views listening for model changes can reload.
     */
    @Autowired
    private ModelChangeInformer eventGenerator;
    @Autowired
    private QueryEngineService queryEngine;
    @Autowired
    private SignInProviderNew signInProvider;
    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private ToolVersionService toolVersionService;
    @Autowired
    private BackendService backendService;
    @Autowired
    private AccountPolicyEngineService accountPolicyEngineService;
    @Autowired
    private ExternalTicketService externalTicketService;
    @Autowired
    private ComplianceEvaluationSimulator complianceSimulator;
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;
    @Autowired
    private TimeService timeService;
    @Autowired
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;

    /**
     * Used only to get a lazy AgentPackage reference by id when creating preliminary de-register
     * items, so the package row need not be loaded.
     */
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Publishes an AgentTaskItemFinishedEvent each time an item is given a finished status, both
     * in doUpdateAgentTaskStatus and in the bulk termination paths.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private PageConverter pageConverter;
    /**
     * Handles the move of a whole task to COMPLETED or FAILED in updateAgentTask,
     * setAgentTaskStatus and terminateNonProcessedAgentTaskItems.
     */
    @Autowired
    private ActivityUpdaterService activityUpdaterService;
    @Autowired
    private WsusGroupActivityService wsusGroupActivityService;

    /**
     * Same as the private create with no ticket id; the items must be a non-empty array with no
     * null elements, or Validate throws IllegalArgumentException.
     */
    @Override
    @Transactional
    @PermitAll
    public Activity create(AgentTaskAction action, AgentTaskItem... items) {
        return create(null, action, items);
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public Activity getActivity(Long id) {
        return activityDao.get(id);
    }

    /**
     * Sorts the commands in place with ActivityCommandsComparator, so the caller's array is
     * reordered. A null or empty array skips the sort, and the result is then null because no
     * command runs.
     */
    @Override
    @Transactional
    @PermitAll
    public Activity createActivity(ActivityCommand... commands) throws PermissionException, BranoviaException {
        if (commands != null && commands.length > 0) {
            Arrays.sort(commands, new ActivityCommandsComparator());
        }
        return createActivityOrdered(false, null, null, commands);
    }

    /**
     * Runs the commands in exactly the order given; each command's own filter chooses its servers.
     */
    @Override
    @Transactional
    @PermitAll
    public Activity createActivityByThisOrdered(ActivityCommand... orderedActivityCommands) throws PermissionException, BranoviaException {
        return createActivityOrdered(false, null, null, orderedActivityCommands);
    }

    /**
     * When vmIdsExists is true the given vmIds are used for every command and the command filters
     * are ignored; the commands are sorted in place first, as in the varargs-only overload.
     */
    @Transactional
    @PermitAll
    public Activity createActivity(boolean vmIdsExists, List<Long> vmIds, String ticketId, ActivityCommand... commands) throws PermissionException, BranoviaException {

        if (commands != null && commands.length > 0) {
            Arrays.sort(commands, new ActivityCommandsComparator());
        }

        return createActivityOrdered(vmIdsExists, vmIds, ticketId, commands);
    }

    /**
     * As the overload above, but keeps the caller's command order.
     */
    @Transactional
    @PermitAll
    public Activity createActivityByThisOrdered(boolean vmIdsExists, List<Long> vmIds, String ticketId, ActivityCommand... commands) throws PermissionException, BranoviaException {

        return createActivityOrdered(vmIdsExists, vmIds, ticketId, commands);
    }

    /**
     * Builds one activity shared by all commands. NONE commands are skipped, and the activity is
     * created lazily by the first command that reaches at least one server. If no command reaches
     * a server, the result is null and no preprocessing, logging or ticket creation happens.
     */
    private Activity createActivityOrdered(boolean vmIdsExists, List<Long> vmIds, String ticketId, ActivityCommand... commands) throws PermissionException, BranoviaException {

        if (logger.isDebugEnabled()) {
            logger.debug("About to create activity: ticketId: {}, orderedActivityCommands: {}", ticketId, Arrays.toString(commands));
        }

        // Start time for the whole run, reported later by preprocessAndLogActivity; each command
        // also takes its own start time for trace logging.
        long totalTime = System.currentTimeMillis();
        Activity activity = null;
        // Read once, so every activity created in this run belongs to the same user even though
        // runCommandOnVm may be entered many times.
        AppUser sessionUser = authorizationService.readLoggedInUser();

        if (commands != null && commands.length > 0) {
            for (ActivityCommand command : commands) {
                switch (command.getAction()) {
                    case NONE:
                        break;
                    default:
                        final long commandTime = System.currentTimeMillis();
                        if (!vmIdsExists) {
                            // Without caller-supplied ids, each command's filter is evaluated
                            // anew, and the result replaces the list left by the previous command.
                            vmIds = endpointServerService.readIds(new JsonQuery(command.getFilter()));
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace("Get {} servers by filter {}, took {} ms", vmIds.size(), command.getFilter(), System.currentTimeMillis() - commandTime);
                        }

                        // A command whose filter matches no server adds no tasks and runs no
                        // permission check.
                        if (vmIds != null && !vmIds.isEmpty()) {
                            if (command instanceof RunAutomationTaskActivityCommand) {
                                logger.info("run command with agent task action: {} and vmIds {}", command.getAction(), vmIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
                            }
                            // The current activity is passed in and returned, so the first command
                            // that creates it shares it with the later ones.
                            activity = runCommandOnVm(vmIds, ticketId, command, sessionUser, commandTime, activity);
                        }
                }
            }
        }

        // Preprocessing runs once for the whole activity after all commands, so its checks see the
        // tasks of every command together.
        if (activity != null) {
            preprocessAndLogActivity(activity, totalTime);
        }

        return activity;
    }

    /**
     * Checks permissions first, so a PermissionException stops the command before any task exists.
     * It then applies account policy to the chosen servers, ensures the activity, and calls
     * onActivityAdded once when the activity is created. Finally it creates one or more tasks for
     * the command.
     */
    private Activity runCommandOnVm(List<Long> vmIds, String ticketId, ActivityCommand command, AppUser sessionUser, long commandTime, Activity activity) throws PermissionException {
        Activity mutableActivity = activity;
        checkUserPermissions(command.getAction(), vmIds);
        applyCredentialsOnRelevantServers(vmIds);
        if (mutableActivity == null) {
            mutableActivity = activityDao.ensure(ticketId, sessionUser);
            command.onActivityAdded(mutableActivity);
        }

        // A START command that carries packages is split by package type. For example, with agent
        // A on an AGENT_LESS package and agent B on an AGENT_FULL package, A gets a REGISTER task
        // and B a START task. A type with no agents creates no task.
        if (command.getAction() == AgentTaskAction.START && command instanceof AgentActivityCommand && MapUtils.isNotEmpty(((AgentActivityCommand) command).getAgentPackages())) {
            Set<Agent> agents = getAgentsToStart(command, AgentPackage.Type.AGENT_LESS);
            if (!agents.isEmpty()) {
                createAgentTasks(command, vmIds, mutableActivity, AgentTaskAction.REGISTER, agents, getAgentPackagesByCommand(command), getVerificationScriptBy(command));
            }

            agents = getAgentsToStart(command, AgentPackage.Type.AGENT_FULL);
            if (!agents.isEmpty()) {
                createAgentTasks(command, vmIds, mutableActivity, AgentTaskAction.START, agents, getAgentPackagesByCommand(command), getVerificationScriptBy(command));
            }
        } else {
            // Other commands use the command's agents; non-agent commands get a single placeholder
            // agent, so each server still gets one item.
            final Set<Agent> agents = getAgents(command);
            createAgentTasks(command, vmIds, mutableActivity, command.getAction(), agents, getAgentPackagesByCommand(command), getVerificationScriptBy(command));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Agent tasks created from command {}, took {} ms", command, System.currentTimeMillis() - commandTime);
        }
        return mutableActivity;
    }

    /**
     * Errors from preprocessing are logged here and then rethrown unchanged to the caller.
     */
    private void preprocessAndLogActivity(Activity activity, long startTime) throws BranoviaException {

        if (activity != null) {
            try {
                preprocessActivity(activity);
            } catch (BranoviaException e) {
                logger.error(e.getMessage(), e);
                throw e;
            }

            if (logger.isInfoEnabled()) {
                logger.info("User '{}' created activity with {} tasks", activity.getCreateUser(), activity.getTasks().size());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Activity created in: {} ms", System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Finds the selected servers that need credentials from account policy and applies the rule to
     * all of them in one call. When no server matches, the policy engine is not called.
     */
    private void applyCredentialsOnRelevantServers(List<Long> vmIds) {
        JsonQuery query = createCredentialsRequiredFilter(vmIds);
        List<EndpointServer> relevantServers = endpointServerService.search(query).getResults();
        if (!relevantServers.isEmpty()) {
            accountPolicyEngineService.applyRule(relevantServers.toArray(new EndpointServer[relevantServers.size()]));
        }
    }

    /**
     * ANDs three conditions: protocol other than WEB, no assigned account, and the id in the
     * selected list.
     */
    private JsonQuery createCredentialsRequiredFilter(List<Long> vmIds) {
        String query = mongoStyleQueryUtil.and(notUsingWebProtocolQuery(),
                hasNoAssignedAccountQuery(),
                isSelectedVmQuery(vmIds));
        return new JsonQuery(
                new Filter(query));
    }

    /**
     * Builds an "in" condition on the id field from the selected server ids.
     */
    private String isSelectedVmQuery(List<Long> vmIds) {
        return mongoStyleQueryUtil.in("id", vmIds.toArray(new Long[vmIds.size()]));
    }

    private String hasNoAssignedAccountQuery() {
        return mongoStyleQueryUtil.equalsTo("assignedAccount", null);
    }

    /**
     * Matches servers whose protocolInUse differs from WEB or is unset, so servers with no
     * recorded protocol also count.
     */
    private String notUsingWebProtocolQuery() {
        return mongoStyleQueryUtil.or(mongoStyleQueryUtil.notEquals("protocolInUse", "WEB"), mongoStyleQueryUtil.equalsTo("protocolInUse", null));
    }

    /**
     * Ensures an activity for the ticket and the logged-in user, adds one task for the action, and
     * links and persists each given item under it. Items are prepared first, so each is persisted
     * with status UNKNOWN and a fresh create date.
     */
    private Activity create(String ticketId, AgentTaskAction action, AgentTaskItem... items) {
        Validate.notEmpty(items, "Agent task items array in null or empty");
        Validate.noNullElements(items, "Agent task items array contains <NULL> elements");

        Activity activity = activityDao.ensure(ticketId, authorizationService.readLoggedInUser());

        AgentTask task = agentTaskDao.ensure(activity, action);


        activity.getTasks().add(task);

        prepareItems(task, items);

        task.setItems(Arrays.asList(items));
        for (AgentTaskItem item : items) {
            item.setTask(task);
            agentTaskItemDao.persist(item);
        }

        return activity;
    }

    /**
     * For items with a server, copies the server's instance uuid and, when there is a discovery
     * source, its name. Every item's status is reset to UNKNOWN and its create date set to now.
     */
    private void prepareItems(AgentTask task, AgentTaskItem... items) {
        for (AgentTaskItem item : items) {
            if (item.getEndpointServer() != null) {
                item.setUuid(item.getEndpointServer().getInstanceUuid());
            }
            if (item.getEndpointServer() != null && item.getEndpointServer().getDiscoverySource() != null) {
                item.setVCenter(item.getEndpointServer().getDiscoverySource().getName());
            }
            item.setStatus(AgentTaskItemStatus.UNKNOWN);
            item.setCreateDate(new Date());
            item.setTask(task);
        }
    }

    /**
     * For a non-agent command the set holds one new Agent with no fields set, so createAgentTasks
     * makes exactly one item per server. isRealAgent later tells such a placeholder from a real
     * agent.
     */
    private Set<Agent> getAgents(ActivityCommand command) {
        Set<Agent> agents;
        if (command instanceof AgentActivityCommand) {
            agents = ((AgentActivityCommand) command).getAgents();
        } else {
            agents = new HashSet<Agent>();
            Agent nullAgent = new Agent();
            agents.add(nullAgent);
        }
        return agents;
    }

    /**
     * Only START yields agents. The cast assumes an AgentActivityCommand, which the caller has
     * already checked. Packages are loaded by id and each agent is kept when its package has the
     * wanted type.
     */
    private Set<Agent> getAgentsToStart(final ActivityCommand command, final AgentPackage.Type packageType) {
        final Set<Agent> agents = new HashSet<Agent>();
        if (command.getAction() == AgentTaskAction.START) {
            Map<Agent, AgentPackage> agentPackages = mapAgentsToPackages(((AgentActivityCommand) command).getAgentPackages(), command.getAction());
            for (Map.Entry<Agent, AgentPackage> entry : agentPackages.entrySet()) {
                if (entry.getValue().getType() == packageType) {
                    agents.add(entry.getKey());
                }
            }
        }
        return agents;
    }

    /**
     * Gives the script only for verification commands; null otherwise, which the item creation for
     * RUN_SCRIPT receives as is.
     */
    private VerificationScript getVerificationScriptBy(ActivityCommand command) {
        if (command instanceof VerificationActivityCommand) {
            VerificationActivityCommand vac = (VerificationActivityCommand) command;
            return vac.getVerificationScript();
        }
        return null;
    }

    /**
     * Gives the agent-to-package-id map only for agent commands; null otherwise, which
     * mapAgentsToPackages treats as empty.
     */
    private Map<Agent, Long> getAgentPackagesByCommand(ActivityCommand command) {
        if (command instanceof AgentActivityCommand) {
            AgentActivityCommand aaCommand = (AgentActivityCommand) command;
            return aaCommand.getAgentPackages();
        }
        return null;
    }

    /**
     * Checks every item of the built activity and then asks for an external ticket. Tasks are
     * sorted first, installations for all servers are loaded in one query, and each item is
     * checked for permissions, configuration and validity. Items with a package are then indexed,
     * so compliance exceptions from the deploy simulation can be traced back to the item they
     * block.
     */
    private void preprocessActivity(Activity activity) throws BranoviaException {
        // Sorted in place, so the activity's task list keeps this order for the later loops and
        // for callers.
        Collections.sort(activity.getTasks(), new AgentTaskComparator());

        InstalledAgentsCache installationsCache = getInstallations(activity);
        long t = System.currentTimeMillis();
        checkOneOperationPerAgentOnServer(activity);

        Map<Pair<Long, Long>, AgentTaskItem> packIdAndVmIdToItem = new HashMap<>();
        Map<Pair<String, Long>, AgentTaskItem> packIdToToolMap = new HashMap<>();
        List<String> toolNames = new ArrayList<>();
        Collection<AgentPackage> packages = new HashSet<>();
        Collection<Long> vmIds = new HashSet<>();

        for (AgentTask task : activity.getTasks()) {
            for (AgentTaskItem item : task.getItems()) {
                checkPermissions(item);
                checkConfiguration(item, installationsCache);
                cancelTaskIfInvalid(item, installationsCache);

                AgentPackage agentPackage = item.getAgentPackage();
                if (agentPackage != null) {
                    Long packageId = agentPackage.getId();
                    Long vmId = item.getEndpointServer().getId();
                    Pair<Long, Long> packIdAndVmId = new Pair<>(packageId, vmId);
                    // Keys by package id and server id; if two items share both, the later one
                    // replaces the earlier and only it can be cancelled by a SERVICE rule.
                    packIdAndVmIdToItem.put(packIdAndVmId, item);
                    Pair<String, Long> toolNameAndVmId = new Pair<>(agentPackage.getAgent().getName(), vmId);
                    // Keys by tool name and server id, so TOOL rules, which name a tool rather
                    // than a package, can find the item too.
                    packIdToToolMap.put(toolNameAndVmId, item);
                    toolNames.add(agentPackage.getName());
                    packages.add(agentPackage);
                    vmIds.add(vmId);
                }
            }

        }
        // Each distinct package is simulated against every server that has a packaged item in the
        // activity, not only the servers that package targets. Exceptions for a pair with no
        // matching item find null in the index and are skipped.
        for (AgentPackage agentPackage : packages) {
            List<ComplianceException> exceptions = complianceSimulator.simulateDeployService(agentPackage, vmIds.toArray(new Long[vmIds.size()]));
            if (CollectionUtils.isNotEmpty(exceptions)) {
                Map<AppliedFor, List<ComplianceException>> groupedExceptions = exceptions.stream().
                        collect(Collectors.groupingBy(ex -> ex.getRule().getAppliedFor()));
                // A group absent from the grouping yields an empty list, so only SERVICE and TOOL
                // rules are acted on and any other AppliedFor value is ignored.
                for (ComplianceException exception : Optional.ofNullable(groupedExceptions.get(AppliedFor.SERVICE)).orElse(Collections.emptyList())) {
                    Pair<Long, Long> packIdAndVmId = new Pair<>(exception.getRule().getAgentPackage().getId(), exception.getEndpoint().getId());
                    AgentTaskItem agentTaskItem = packIdAndVmIdToItem.get(packIdAndVmId);
                    if (agentTaskItem != null) {
                        // A blocked item is set to FAILED through the full update path, so its
                        // dependents receive the same failure.
                        cancelTaskWithMessage(agentTaskItem, Messages.message("compliance_rule_violation_deploy", exception.getRule().getName()));
                    }
                }
                for (ComplianceException exception : Optional.ofNullable(groupedExceptions.get(AppliedFor.TOOL)).orElse(Collections.emptyList())) {
                    String toolName = exception.getRule().getTool().getName();
                    Pair<String, Long> toolNameAndVmId = new Pair<>(toolName, exception.getEndpoint().getId());
                    AgentTaskItem agentTaskItem = packIdToToolMap.get(toolNameAndVmId);
                    if (agentTaskItem != null) {
                        cancelTaskWithMessage(agentTaskItem, Messages.message("compliance_rule_violation_deploy", exception.getRule().getName()));
                    }
                }
            }
        }
        // Called after the checks, so the ticket is made with item statuses that already reflect
        // any failures.
        externalTicketService.create(activity);

        t = System.currentTimeMillis() - t;
        if (logger.isDebugEnabled()) {
            logger.debug("preprocessActivity() took {} ms", t);
        }
    }

    /**
     * Gathers the server ids of all items and loads their installed agents with one DAO call, so
     * later checks need no per-item query.
     */
    private InstalledAgentsCache getInstallations(Activity activity) {
        Set<Long> vmIds = new HashSet<>();
        for (AgentTask task : activity.getTasks()) {
            for (AgentTaskItem item : task.getItems()) {
                vmIds.add(item.getEndpointServer().getId());
            }
        }

        return new InstalledAgentsCache(agentInstallationDao.getInstalledAgentsMap(vmIds));
    }

    private void checkOneOperationPerAgentOnServer(Activity activity) {
        Multimap<String, AgentTaskItem> items = HashMultimap.create();

        for (AgentTask task : activity.getTasks()) {
            for (AgentTaskItem item : task.getItems()) {
                EndpointServer vm = item.getEndpointServer();
                Agent agent = item.getAgent();
                items.put(vm.getId() + "_" + agent.getName() + "_" + item.getTask().getAction().isBackendAction(), item);
            }
        }
    }

    /**
     * Two checks, each failing the item rather than throwing. A real agent (name and version set)
     * needs permission to manage that specific tool, and every action except UPDATE_STATE also
     * needs general tool-management permission. Both may fire for one item, and the second finds
     * it already finished.
     */
    private void checkPermissions(AgentTaskItem item) {
        String username = "";

        AppUser user = authorizationService.readLoggedInUser();
        if (user != null) {
            username = user.getUsername();
        }

        if (isRealAgent(item.getAgent())) {
            if (!authorizationService.canManageTools(item.getAgent().getName())) {
                terminateTaskItem(item, Messages.message("service_not_enough_permissions", username));
            }
        }
        AgentTask agentTask = item.getTask();
        AgentTaskAction action = agentTask.getAction();
        if (!AgentTaskAction.UPDATE_STATE.equals(action) && !authorizationService.canManageTools()) {
            terminateTaskItem(item, Messages.message("service_not_enough_permissions", username));
        }
    }

    /**
     * A START item with no package can only run when the agent is already installed on the server;
     * otherwise there is nothing to start from, and the item fails.
     */
    private void checkConfiguration(AgentTaskItem item, InstalledAgentsCache installationsCache) {
        if (AgentTaskAction.START.equals(item.getTask().getAction())) {
            AgentPackage agentPackage = item.getAgentPackage();
            if (agentPackage == null && !installationsCache.isInstalled(item.getEndpointServer(), item.getAgent())) {
                terminateTaskItem(item, Messages.message("service_failed_to_apply_agent_without_configuration"));
                return;
            }
        }
    }

    /**
     * Cancels a REMOVE of an agent not installed on the server, or a STOP of an agent whose tool
     * version is not stoppable. Other actions pass unchanged.
     */
    private void cancelTaskIfInvalid(AgentTaskItem item, InstalledAgentsCache installationsCache) {
        final EndpointServer vm = item.getEndpointServer();
        final Agent agent = item.getAgent();
        final AgentTaskAction taskAction = item.getTask().getAction();

        switch (taskAction) {
            case REMOVE:
                if (!installationsCache.isInstalled(vm, agent)) {
                    cancelTaskWithMessage(item, Messages.message("service_failed_remove_non_existing_agent"));
                }
                break;
            case STOP:
                if (isAgentUnstoppable(agent)) {
                    cancelTaskWithMessage(item, Messages.message("service_failed_to_stop_unstoppable_agent", agent.toString()));
                }
                break;
        }
    }

    /**
     * Returns false for a null agent or a tool version that isn't found, so only a known version
     * flagged as not stoppable blocks STOP.
     */
    private boolean isAgentUnstoppable(final Agent agent) {
        if (agent == null) {
            return false;
        }
        final ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
        return toolVersionBo != null && !toolVersionBo.isStoppable();
    }

    /**
     * Routes through the public status update, so dependents are updated too. The MachineId here
     * only appears in the not-found message, and that case is logged as a warning rather than
     * thrown.
     */
    private void cancelTaskWithMessage(final AgentTaskItem item, final String message) {
        MachineId machineId = MachineId.create("", "", "");
        cancelTaskWithMessage(item, machineId, message);
    }

    /**
     * Sets the item to FAILED with failure reason OTHER; the caller's message becomes the error
     * data.
     */
    private void cancelTaskWithMessage(AgentTaskItem item, MachineId machineId, final String message) {
        try {
            Agent agent = item.getAgent();
            updateAgentTaskItemStatusAndRemoveFromDependeeList(item.getId(), machineId, agent.getName(), agent.getVersion(), AgentTaskItemStatus.FAILED, message,
                    AgentTaskItemFailureReason.OTHER);
        } catch (ElementNotFoundException e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * The placeholder agent from getAgents has neither name nor version, so it fails this test.
     */
    private boolean isRealAgent(Agent agent) {
        return agent != null && agent.getName() != null && agent.getVersion() != null;
    }

    /**
     * Stamps a start date first, then sets FAILED directly without touching dependents, unlike
     * cancelTaskWithMessage.
     */
    private void terminateTaskItem(AgentTaskItem item, String errorData) {
        item.setStartDate(new java.util.Date());
        doUpdateAgentTaskStatus(item, AgentTaskItemStatus.FAILED, errorData, AgentTaskItemFailureReason.OTHER);
    }

    /**
     * Builds an activity with a single task keyed by a command id. Machines that don't resolve to
     * a server, or whose server the current user cannot find through a search, are skipped
     * silently. The activity is returned even if no item was added.
     */
    @Override
    @Transactional
    @PermitAll
    public Activity createActivity(String commandId, Collection<MachineId> machines) throws PermissionException {

        Activity activity = activityDao.ensure();

        AgentTask task = agentTaskDao.ensure(activity, commandId);
        for (MachineId machineId : machines) {
            EndpointServer vm = vmComponent.getVm(machineId);
            if (vm != null && hasAccessToVm(vm)) {
                agentTaskItemDao.ensure(task, vm);
            }
        }

        return activity;
    }

    /**
     * Creates one task for the action and an item for each server and agent pair. The kind of item
     * and any extra linked items depend on the action and on whether the agent has a package. When
     * no item is made, the task is deleted and null is returned; otherwise the task is added to
     * the activity and one batch of refresh events is raised.
     */
    private AgentTask createAgentTasks(ActivityCommand command, List<Long> vmIds, Activity activity, AgentTaskAction taskAction, Set<Agent> agents,
                                       Map<Agent, Long> agentPackages, VerificationScript verificationScript) {
        long taskTime = System.currentTimeMillis();
        // Loads packages only for actions that use them; for any other action the map is empty, so
        // every package branch below is skipped.
        Map<Agent, AgentPackage> agentPackagesCache = mapAgentsToPackages(agentPackages, taskAction);
        // Stays empty unless the action is START, so lookups in the loop find nothing.
        Map<Pair<Long, Agent>, AgentTaskItem> vmIdToPreliminaryTask = Collections.emptyMap();

        if (AgentTaskAction.START.equals(taskAction)) {
            // For START, de-register items are created up front in the shared DEREGISTER task and
            // keyed by server id and agent. Each matching START item below then lists that item as
            // a dependee.
            vmIdToPreliminaryTask = createPreliminaryTasks(activity, vmIds, agents, agentPackagesCache);
        }

        // We pre-populate the cache so there will be less calls to the DB during the creation of the tasks items
        VmAgentToBackendGroupsCache backendGroupsCache = new VmAgentToBackendGroupsCache(agentInstallationDao.getBackendAndGroupsByVmAndAgent(vmIds, agents));

        DescriptiveStatistics stat;

        // The task exists before the loop so items can point to it; it is deleted again at the end
        // if no item was created.
        AgentTask task = agentTaskDao.ensure(activity, taskAction);

        // Built now with the task id as ADDED, but sent only when the task ends up with items.
        DefaultRefreshDetailsEvent taskDetailsEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK, RefreshEventDetails.RefreshDetailsEventType.ADDED,
                task.getId());

        command.onTaskAdded(task);

        DefaultRefreshDetailsEvent taskItemDetailsEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM);
        DefaultRefreshDetailsEvent endpointsRelated = new DefaultRefreshDetailsEvent(RefreshEventType.ENDPOINT_SERVER);

        stat = new DescriptiveStatistics();
        long taskItemTime = 0;
        for (Long vmId : vmIds) {
            if (logger.isDebugEnabled()) {
                taskItemTime = System.nanoTime();
            }

            EndpointServer vm = endpointServerService.readNotSecured(vmId);

            for (Agent agent : agents) {
                AgentTaskItem taskItem;
                // START with a package: the item depends on the preliminary de-register for the
                // same server and agent, if there is one. A closing SET_GROUPS item may then be
                // added when only the groups change.
                if (AgentTaskAction.START == taskAction && agentPackagesCache.containsKey(agent)) {
                    AgentPackage agentPackage = agentPackagesCache.get(agent);
                    List<AgentTaskItem> preliminaryTasks = null;
                    Pair<Long, Agent> vmAgent = new Pair<>(vmId, agent);
                    if (vmIdToPreliminaryTask.containsKey(vmAgent)) {
                        preliminaryTasks = new LinkedList<>();
                        preliminaryTasks.add(vmIdToPreliminaryTask.get(vmAgent));
                    }
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion(), agentPackage, preliminaryTasks);
                    createSetGroupsItemForStartIfNeeded(activity, vm, agent, agentPackage, taskItem, backendGroupsCache);
                } else if (AgentTaskAction.REGISTER == taskAction && agentPackagesCache.containsKey(agent)) {
                    // For REGISTER: if the agent is on another backend, a de-register with the
                    // installed package runs first. For example, existing backend 7 and new 9 adds
                    // a DEREGISTER item. With 7 and 7 but installed groups {a} and policy "a,b", a
                    // closing SET_GROUPS item that depends on this register item is added instead.
                    AgentPackage newAgentPackage = agentPackagesCache.get(agent);
                    Long newBackendId = newAgentPackage.getBackend().getId();
                    Long existingBackendId = backendGroupsCache.getBackEndId(vm, agent);
                    List<AgentTaskItem> preliminaryDeRegisterTask = createDeRegisterItemForRegisterIfNeeded(activity, vm, agent, newBackendId, existingBackendId);
                    // The de-register list, which may be empty, is passed as this item's
                    // dependees.
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion(), newAgentPackage, null, null, preliminaryDeRegisterTask);
                    boolean isPolicyGroupChanged = isPolicyGroupChanged(newAgentPackage, backendGroupsCache.getGroupNames(vm, agent));
                    if (existingBackendId != null && existingBackendId.equals(newBackendId) && isPolicyGroupChanged) {
                        AgentTask closingSetGroupsTask = getOrCreateClosingSetGroupsTask(activity);
                        agentTaskItemDao.ensure(closingSetGroupsTask, vm, agent.getName(), agent.getVersion(), newAgentPackage, null, null,
                                createSingletonList(taskItem));
                    }
                } else if ((taskAction.isBackendAction() || isInstallOrConfigOrUpgradeVlink(taskAction)) && agentPackagesCache.containsKey(agent)) {
                    // Backend actions and vLink install, reconfigure or upgrade carry the package.
                    // An upgrade also gets a closing reconfigure item that depends on it.
                    AgentPackage agentPackage = agentPackagesCache.get(agent);
                    taskItem = agentTaskItemDao.ensure(task, vm, agentPackage, agent.getName(), agent.getVersion());
                    if (AgentTaskAction.UPGRADE_VLINK == taskAction) {
                        createReconfigureVlinkItemForUpgrade(activity, vm, agent, agentPackage, taskItem);
                    }
                } else if (AgentTaskAction.RUN_SCRIPT == taskAction) {
                    // Do not add dependencies
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion(), verificationScript);
                } else if (AgentTaskAction.REMOVE == taskAction) {
                    // REMOVE first de-registers the agent if it is registered to a backend,
                    // agentless packages included. When the only de-register is for an agentless
                    // package, no remove item is made, and that pair adds nothing to the refresh
                    // events.
                    List<AgentTaskItem> preliminaryTasks = createDeregisterItemForRemoveIfNeeded(activity, vm, agent, true);
                    if (preliminaryTasks.size() == 1 && preliminaryTasks.get(0).getAgentPackage().getType() == AgentPackage.Type.AGENT_LESS) {
                        continue;
                    }
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion(), preliminaryTasks);
                } else if (AgentTaskAction.REMOVE_VLINK == taskAction) {
                    // REMOVE_VLINK first de-registers every installed agent on the server that is
                    // registered to a backend, except agentless ones.
                    List<AgentTaskItem> preliminaryTasks = createDeregisterItemsForEachRelevantAgent(activity, vm);
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion(), preliminaryTasks);
                } else if (AgentTaskAction.UPDATE_VAGENT_CONFIG_ID.equals(taskAction) && agentPackagesCache.containsKey(agent)) {
                    // UPDATE_VAGENT_CONFIG_ID with a package carries the package on its item.
                    taskItem = agentTaskItemDao.ensure(task, vm, agentPackagesCache.get(agent), agent.getName(), agent.getVersion());
                } else {
                    // All remaining cases, including START, REGISTER or backend actions whose
                    // agent has no loaded package, get a plain item with no dependencies.
                    taskItem = agentTaskItemDao.ensure(task, vm, agent.getName(), agent.getVersion());
                }

                // Collects the new item ids and the changed server ids for the single refresh
                // batch sent after the loop.
                taskItemDetailsEvent.getAdded().add(taskItem.getId());
                endpointsRelated.getChanged().add(vmId);

                command.onTaskItemAdded(taskItem);
            }
            if (logger.isDebugEnabled()) {
                stat.addValue(System.nanoTime() - taskItemTime);
            }
        }
        // The task joins the activity only here, after any preliminary or closing tasks were added
        // by getOrCreateClosingTask during the loop.
        if (!task.getItems().isEmpty()) {
            activity.getTasks().add(task);
            eventGenerator.modelChanged(taskItemDetailsEvent, taskDetailsEvent, endpointsRelated);
            if (logger.isDebugEnabled()) {
                logger.debug("Task was created in {} ms", System.currentTimeMillis() - taskTime);
                logger.debug("Task items statistics: {}", statisticsToString(stat));
            }
            return task;
        } else {
            // Removes the empty task so no empty task stays behind for this command.
            agentTaskDao.delete(task);
        }

        return null;
    }

    /**
     * Returns a list with one de-register item when the agent is on a backend other than the new
     * one and its installed package is found; otherwise the list is empty. The item goes into the
     * shared DEREGISTER task.
     */
    private List<AgentTaskItem> createDeRegisterItemForRegisterIfNeeded(Activity activity, EndpointServer vm, Agent agent, Long newBackendId, Long existingBackendId) {
        List<AgentTaskItem> preliminaryItems = new LinkedList<>();
        if (hasBackendExistedAndChanged(newBackendId, existingBackendId)) {
            AgentPackage existingPackage = getExistingPackage(vm, agent);
            if (existingPackage != null) {
                AgentTask deRegisterTask = getOrCreatePreliminaryDeregisterTask(activity);
                preliminaryItems.add(agentTaskItemDao.ensure(deRegisterTask, vm, existingPackage, agent.getName(), agent.getVersion()));
            }

        }
        return preliminaryItems;
    }

    /**
     * True only when a backend is recorded and it differs from the new one. A first registration
     * (no existing id) needs no de-register, while a null new id with an existing one counts as a
     * change.
     */
    private boolean hasBackendExistedAndChanged(Long newBackendId, Long existingBackendId) {
        return existingBackendId != null && !existingBackendId.equals(newBackendId);
    }

    /**
     * Selects the server's installations whose package belongs to the agent. Exactly one must
     * match; with zero or several, a warning is logged and null returned, so no de-register item
     * is made.
     */
    private AgentPackage getExistingPackage(EndpointServer vm, Agent agent) {
        List<EndpointVagent> agentInstallations = Lambda.select(vm.getAgentInstallations(), Lambda.having(Lambda.on(EndpointVagent.class).getAgentPackage().getAgent(), Matchers.equalTo(agent)));
        if (1 != agentInstallations.size()) {
            logger.warn("Found " + agentInstallations.size() + " tool installations of type " + agent + " on server " + vm.getCoreServerShortId());
            return null;
        } else {
            return agentInstallations.get(0).getAgentPackage();
        }
    }

    /**
     * The closing reconfigure item depends on the upgrade item. The RECONFIGURE_VLINK task is
     * shared by all upgrades in the activity.
     */
    private void createReconfigureVlinkItemForUpgrade(Activity activity, EndpointServer vm, Agent agent, AgentPackage agentPackage, AgentTaskItem preliminaryUpgradeTaskItem) {
        AgentTask closingUpdateConfigTask = getOrCreateClosingReconfigVlinkTask(activity);
        agentTaskItemDao.ensure(closingUpdateConfigTask, vm, agent.getName(), agent.getVersion(), agentPackage, null, null, createSingletonList(preliminaryUpgradeTaskItem));
    }

    /**
     * Returns a new modifiable LinkedList holding just the item, used as a dependee list.
     */
    private List<AgentTaskItem> createSingletonList(AgentTaskItem item) {
        List<AgentTaskItem> singletonList = new LinkedList<>();
        singletonList.add(item);
        return singletonList;
    }


    private boolean isInstallOrConfigOrUpgradeVlink(final AgentTaskAction taskAction) {
        return AgentTaskAction.INSTALL_VLINK == taskAction || AgentTaskAction.RECONFIGURE_VLINK == taskAction || AgentTaskAction.UPGRADE_VLINK == taskAction;
    }

    /**
     * Resolves package ids to entities only for START, UPDATE_VAGENT_CONFIG_ID, backend actions
     * and vLink install, reconfigure or upgrade, and only when ids are present. Packages are
     * indexed by their agent, so the map key is the package's agent rather than the key given by
     * the caller.
     */
    private Map<Agent, AgentPackage> mapAgentsToPackages(Map<Agent, Long> agentPackageIds, AgentTaskAction taskAction) {
        Map<Agent, AgentPackage> agentPackageMap = Collections.emptyMap();

        if ((AgentTaskAction.START.equals(taskAction) || AgentTaskAction.UPDATE_VAGENT_CONFIG_ID.equals(taskAction) || taskAction.isBackendAction() || isInstallOrConfigOrUpgradeVlink(taskAction)) && !MapUtils.isEmpty(agentPackageIds)) {
            List<AgentPackage> packages = agentPackageDao.getEntityList(agentPackageIds.values());
            agentPackageMap = Lambda.index(packages, Lambda.on(AgentPackage.class).getAgent());
        }

        return agentPackageMap;
    }

    /**
     * Gathers the ids of packages for the requested agents and asks the DAO which server and
     * package pairs need a de-register before START. Each returned pair gets an item in the shared
     * DEREGISTER task, keyed by server id and the package's agent.
     */
    private Map<Pair<Long, Agent>, AgentTaskItem> createPreliminaryTasks(Activity activity, List<Long> vmIds, Set<Agent> agents,
                                                                         Map<Agent, AgentPackage> agentPackagesCache) {
        List<Long> packages = new ArrayList<>();

        for (Map.Entry<Agent, AgentPackage> entry : agentPackagesCache.entrySet()) {
            if (agents.contains(entry.getKey())) {
                packages.add(entry.getValue().getId());
            }
        }

        List<Tuple> rawResult = agentInstallationDao.getPackagesToBeDeregistered(vmIds, packages);
        // Stays empty when nothing needs de-registering, so no DEREGISTER task is created.
        Map<Pair<Long, Agent>, AgentTaskItem> result = Collections.emptyMap();

        if (!rawResult.isEmpty()) {
            Map<Long, AgentPackage> packagesMap = Lambda.index(agentPackagesCache.values(), Lambda.on(AgentPackage.class).getId());
            result = new HashMap<>();

            AgentTask preliminaryDeregisterTask = getOrCreatePreliminaryDeregisterTask(activity);
            for (Tuple tuple : rawResult) {
                Long vmId = tuple.get(0, Long.class);
                Long packageId = tuple.get(1, Long.class);

                // The tuple's package id is looked up among the requested packages, so it must be
                // one of the ids passed to the query.
                Agent agent = packagesMap.get(packageId).getAgent();
                AgentTaskItem taskItem = agentTaskItemDao.ensure(preliminaryDeregisterTask, endpointServerService.readNotSecured(vmId),
                        entityManager.getReference(AgentPackage.class, packageId), agent.getName(), agent.getVersion());

                result.put(new Pair<>(vmId, agent), taskItem);
            }
        }
        return result;
    }

    /**
     * Samples are nanosecond durations; multiplying by 1E-6 gives milliseconds, so a mean of
     * 2,500,000 ns prints as 2.50 ms.
     */
    private String statisticsToString(DescriptiveStatistics stat) {
        double toMillis = 1E-6;
        return String.format("{total:%d, avg:%.2f ms, min:%.2f ms, max:%.2f ms}", stat.getN(), stat.getMean() * toMillis,
                stat.getMin() * toMillis, stat.getMax() * toMillis);
    }

    /**
     * Loads the server's installations and gathers a de-register item for each agent registered to
     * a backend; agentless ones are excluded.
     */
    private List<AgentTaskItem> createDeregisterItemsForEachRelevantAgent(Activity activity, EndpointServer vm) {
        List<AgentTaskItem> agentTaskItemsSet = new ArrayList<>();
        List<EndpointVagent> installations = agentInstallationDao.getAgentInstallations(vm);
        for (EndpointVagent installation : installations) {
            agentTaskItemsSet.addAll(createDeregisterItemForRemoveIfNeeded(activity, vm, installation.getAgent(), false));
        }
        return agentTaskItemsSet;
    }

    /**
     * Adds a closing SET_GROUPS item depending on the START item only when the agent is installed,
     * stays on the same backend, and its group set changes. A package with no backend gives a null
     * new id and so no item.
     */
    private void createSetGroupsItemForStartIfNeeded(Activity activity, EndpointServer vm, Agent agent, AgentPackage newConfig, AgentTaskItem preliminaryStartItem,
                                                     VmAgentToBackendGroupsCache backendGroupsCache) {
        if (backendGroupsCache.isInstalled(vm, agent)) {
            Long existingBackendId = backendGroupsCache.getBackEndId(vm, agent);
            Set<String> currentGroupNames = backendGroupsCache.getGroupNames(vm, agent);
            Long newBackEndId = newConfig.getBackend() != null ? newConfig.getBackend().getId() : null;
            if (existingBackendId != null && existingBackendId.equals(newBackEndId) && isPolicyGroupChanged(newConfig, currentGroupNames)) {
                AgentTask closingSetGroupsTask = getOrCreateClosingSetGroupsTask(activity);
                agentTaskItemDao.ensure(closingSetGroupsTask, vm, agent.getName(), agent.getVersion(), newConfig, null, null, createSingletonList(preliminaryStartItem));
            }
        }
    }

    /**
     * Compares as sets, so order is ignored: installed {a,b} against policy "b,a" counts as
     * unchanged. The split does not trim, so "a, b" yields " b".
     */
    private boolean isPolicyGroupChanged(AgentPackage newConfig, Set<String> groupNames) {
        return !groupNames.equals(toGroupSet(newConfig.getBackendPolicyGroup()));
    }

    /**
     * A null policy string means no groups, so an installation with an empty group set is
     * unchanged.
     */
    private Set<String> toGroupSet(final String backendPolicyGroups) {
        if (backendPolicyGroups == null) {
            return Collections.emptySet();
        }
        List<String> groupsList = Arrays.asList(backendPolicyGroups.split(","));
        return new HashSet<>(groupsList);
    }

    /**
     * Returns zero or one de-register item. The installation must exist and be registered to a
     * backend, and agentless packages count only when removeAgentless is set. The installed
     * package is re-read by name, version and revision; if that fails, an error is logged and the
     * list is empty.
     */
    private List<AgentTaskItem> createDeregisterItemForRemoveIfNeeded(Activity activity, EndpointServer vm, Agent agent, boolean removeAgentless) {
        AgentTaskItem taskItem = null;
        EndpointVagent agentInstallation = agentInstallationDao.getAgentInstallation(vm, agent.getName(), agent.getVersion());
        if (agentInstallation != null && agentInstallation.getBackend() != null
                && (agentInstallation.getAgentPackage().getType() != AgentPackage.Type.AGENT_LESS || removeAgentless)) {
            AgentPackage currentInstalledAgentPackage = getFromDb(agentInstallation.getAgentPackage());
            if (currentInstalledAgentPackage == null) {
                logger.error("Failed to create De-register task for vm {} and agent {} since currently installed agent package is missing", vm, agent);
            } else {
                AgentTask preliminaryDeregisterTask = getOrCreatePreliminaryDeregisterTask(activity);
                taskItem = agentTaskItemDao.ensure(preliminaryDeregisterTask, vm, currentInstalledAgentPackage, agent.getName(), agent.getVersion());
            }
        }
        List<AgentTaskItem> deRegister = new LinkedList<>();
        if (taskItem != null) {
            deRegister.add(taskItem);
        }
        return deRegister;
    }

    /**
     * Returns null for a null package or a package without an agent; otherwise looks the package
     * up by agent name and version, package name and revision.
     */
    private AgentPackage getFromDb(AgentPackage agentPackage) {
        AgentPackage ans = null;
        boolean isNullInCache = (agentPackage == null);
        if (!isNullInCache) {
            Agent agent = agentPackage.getAgent();
            if (agent != null) {
                ans = agentPackageDao.find(agent.getName(), agent.getVersion(), agentPackage.getName(), agentPackage.getRevision());
            }
        }
        return ans;
    }

    /**
     * Reads up to maxResults items and keeps only those whose server the search still returns,
     * plus items whose server is gone.
     */
    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<AgentTaskItem> getAgentTaskItems(int maxResults) {
        return filterResultsOnBaseRuleAndAgentTask(agentTaskItemDao.getItems(maxResults));
    }

    /**
     * COMPLETED and FAILED go through the updater service; any other status is written straight to
     * the task. A refresh event follows either way, while an unknown task id does nothing.
     */
    @Transactional
    @Override
    @Deprecated
    @PermitAll
    public void updateAgentTask(Long taskId, AgentTaskStatus status) {
        AgentTask agentTask = agentTaskDao.get(taskId);
        if (agentTask != null) {
            if (AgentTaskStatus.COMPLETED.equals(status) || AgentTaskStatus.FAILED.equals(status)) {
                activityUpdaterService.updateCompletedOrFailedAgentTask(taskId, status);
            } else {
                agentTask.setStatus(status);
            }
            eventGenerator.modelChanged(
                    new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK, RefreshEventDetails.RefreshDetailsEventType.CHANGED, agentTask.getId()));
        }
    }

    /**
     * Throws ElementNotFoundException when the item is missing. If dependents may run, a
     * MARK_FOR_REMOVAL may cancel the following remove, and a finished item is cleared as a
     * dependee. Otherwise every dependent, recursively, gets the same status, error and reason.
     * The item's own status is written last, and the result tells whether it changed.
     */
    @Transactional
    @Override
    @PermitAll
    public boolean updateAgentTaskItemStatusAndRemoveFromDependeeList(
            Long agentTaskItemId, MachineId machineId, String agentName, String agentVersion,
            AgentTaskItemStatus status, String errorData, AgentTaskItemFailureReason failureReason) throws ElementNotFoundException {
        AgentTaskItem agentTaskItem = this.agentTaskItemDao.get(agentTaskItemId);
        if (agentTaskItem != null) {
            if (shouldDependentRun(status, agentTaskItem)) {
                cancelDependentRemoveTasksIfNecessary(agentTaskItem);
                removeFromDependeesList(agentTaskItem, status);
            } else {
                updateStatusOfDependents(agentTaskItem, status, errorData, failureReason);
            }
            return doUpdateAgentTaskStatus(agentTaskItem, status, errorData, failureReason);
        }
        throw new ElementNotFoundException(Messages.message("service_agent_task_not_found", machineId.toString(), agentName, agentVersion));
    }

    /**
     * Cancels the subsequent remove after a MARK_FOR_REMOVAL item unless the server's vLink flags
     * ask to keep the package.
     */
    @SuppressWarnings("deprecation")
    private void cancelDependentRemoveTasksIfNecessary(AgentTaskItem agentTaskItem) {
        if (agentTaskItem.getTask().getAction() == AgentTaskAction.MARK_FOR_REMOVAL
                && !branoviaAgentFeatureSupportUtil.isKeepPackage(agentTaskItem.getEndpointServer().getVlinkFlagsAsList())) {
            agentTaskItemService.cancelSubsequentRemove(agentTaskItem);
        }
    }

    /**
     * Updates the status of the dependent task items with the specified status if necessary.
     */
    private void updateStatusOfDependents(AgentTaskItem agentTaskItem, AgentTaskItemStatus statusToUpdate,
                                          String errorDataToUpdate, AgentTaskItemFailureReason failureReason) {
        // Depth-first: each dependent is updated and then its own dependents.
        // doUpdateAgentTaskStatus ignores a move from finished back to unfinished for any
        // dependent already done.
        List<AgentTaskItem> dependentsList = agentTaskItemService.findDependentByDependee(agentTaskItem);
        for (AgentTaskItem dependent : dependentsList) {
            doUpdateAgentTaskStatus(dependent, statusToUpdate, errorDataToUpdate, failureReason);
            updateStatusOfDependents(dependent, statusToUpdate, errorDataToUpdate, failureReason);
        }
    }

    /**
     * A DEREGISTER whose package has no orchestration script is recorded as de-registered and
     * releases its dependents whatever the status. Every other case uses the generic rule.
     */
    private boolean shouldDependentRun(AgentTaskItemStatus status, AgentTaskItem agentTaskItem) {
        switch (agentTaskItem.getTask().getAction()) {
            case DEREGISTER:
                if (isDeregisterPluginMissing(agentTaskItem)) {
                    handleDeregisterFailureDueToMissingPlugin(agentTaskItem);
                    return true;
                }
                break;
        }
        return shouldDependentRunGeneric(status, agentTaskItem);

    }

    /**
     * True only when the item isn't marked to run dependents only on success and the status is
     * neither failed nor cancelled.
     */
    private boolean shouldDependentRunGeneric(AgentTaskItemStatus status, AgentTaskItem agentTaskItem) {
        return !agentTaskItem.isDoOnlyOnDependeeSuccess() && !status.isFailedOrCanceled();
    }

    private boolean isDeregisterPluginMissing(AgentTaskItem agentTaskItem) {
        return agentTaskItem.getAgentPackage().getOrchestrationScript() == null;
    }

    /**
     * Records the missing-plugin message as error data and clears the installation's backend and
     * groups, which deletes an agentless installation. The manager records then show the agent as
     * de-registered.
     */
    private void handleDeregisterFailureDueToMissingPlugin(AgentTaskItem agentTaskItem) {
        String packageName = agentTaskItem.getAgentPackage().getName();
        String errorMsg = Localizer
                .getMessage("no_script_on_deregister", "de-register plugin was not found on package " + packageName, packageName);
        agentTaskItem.setErrorData(errorMsg);
        removeInstallationBackendAndGroups(agentTaskItem.getEndpointServer(), agentTaskItem.getAgent());
        logger.info("vAgent {} on endpoint {} has been recorded as de-registered in manager records, "
                + "though that de-register task failed. Note that this does not mean it has been de-registered from actual back-end server.",
                agentTaskItem.getAgent().toString(), agentTaskItem.getEndpointServer().getName());
    }

    /**
     * Updates the item, locks its parent task through the DAO, reloads the item and recomputes the
     * task status from all its item statuses. The lock comes before the status read, so the
     * recomputation sees the item update just made.
     */
    @Transactional
    @Override
    @PermitAll
    public void updateTaskByItemId(Long agentTaskItemId, MachineId machineId, String agentName, String agentVersion, AgentTaskItemStatus status, String errorData, AgentTaskItemFailureReason failureReason) throws ElementNotFoundException {
        updateAgentTaskItemStatusAndRemoveFromDependeeList(agentTaskItemId, machineId, agentName, agentVersion, status, errorData, failureReason);
        lockAgentTask(agentTaskItemId);
        AgentTaskItem agentTaskItem = this.agentTaskItemDao.get(agentTaskItemId);
        AgentTaskStatus agentTaskStatus = getStatusAccordingTo(agentTaskItem);
        agentTaskItem.getTask().setStatus(agentTaskStatus);
    }

    private void lockAgentTask(Long agentTaskItemId) {
        AgentTaskItem agentTaskItem = this.agentTaskItemDao.get(agentTaskItemId);
        agentTaskDao.lock(agentTaskItem.getTask().getId());
    }

    /**
     * Any QUEUED gives IN_PROGRESS. With no UNKNOWN or SCHEDULED left, any FAILED or CANCELLED
     * gives FAILED and otherwise COMPLETED; for example [DONE, FAILED] gives FAILED, and an empty
     * list gives COMPLETED.
     */
    private AgentTaskStatus getStatusAccordingTo(AgentTaskItem agentTaskItem) {
        AgentTask task = agentTaskItem.getTask();

        List<AgentTaskItemStatus> statuses = agentTaskItemDao.getItemsStatuses(task.getId());

        if (statuses.contains(AgentTaskItemStatus.QUEUED)) {
            return AgentTaskStatus.IN_PROGRESS;
        }

        if (!(statuses.contains(AgentTaskItemStatus.UNKNOWN) || statuses.contains(AgentTaskItemStatus.SCHEDULED))) {
            if (statuses.contains(AgentTaskItemStatus.FAILED) || statuses.contains(AgentTaskItemStatus.CANCELLED)) {
                return AgentTaskStatus.FAILED;
            }
            return AgentTaskStatus.COMPLETED;

        } else if (statuses.size() == 1) {
            // Reached when UNKNOWN or SCHEDULED is present; a single status such as [UNKNOWN]
            // gives NONE, while [UNKNOWN, DONE] falls through to IN_PROGRESS.
            return AgentTaskStatus.NONE;
        }
        return AgentTaskStatus.IN_PROGRESS;
    }

    /**
     * Only a finished item stops being a dependee, so an item still running keeps blocking its
     * dependents.
     */
    private void removeFromDependeesList(AgentTaskItem dependeeAgentTaskItem, AgentTaskItemStatus status) {
        if (status.isFinished()) {
            agentTaskItemService.removeDependee(dependeeAgentTaskItem.getId());
        }
    }

    /**
     * Does not touch dependents. removedServer stands in for the item's server in the log line
     * when the server link is gone.
     */
    @Transactional
    @Override
    @PermitAll
    public void updateAgentTaskItemStatus(long agentTaskItemId, EndpointServer removedServer,
                                          AgentTaskItemStatus statusToUpdate, String errorDataToUpdate) {
        AgentTaskItem agentTaskItem = agentTaskItemDao.get(agentTaskItemId);
        doUpdateAgentTaskStatus(agentTaskItem, statusToUpdate, errorDataToUpdate, removedServer, AgentTaskItemFailureReason.OTHER);
    }

    /**
     * Looks up registration tasks by the installation's timestamp and takes the first item on the
     * same server. Throws when none is found; returns true only when that item is DONE.
     */
    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public boolean verifyAgentRegistration(EndpointVagent agentInstallation) throws ElementNotFoundException {
        AgentTaskItem resultTaskItem = null;
        EndpointServer vm = agentInstallation.getEndpointServer();
        List<AgentTask> registrationTasks = agentTaskDao.findRegistrationTasksByTime(agentInstallation.getTimestamp());
        for (AgentTask task : registrationTasks) {
            resultTaskItem = agentTaskItemDao.findItemByTaskIdAndServer(task, vm);
            if (resultTaskItem != null) {
                break;
            }
        }
        if (resultTaskItem == null) {
            throw new ElementNotFoundException(Messages.message("agent_registration_task_not_found", vm.toString(), agentInstallation.getAgent().toString(),
                    agentInstallation.getAgentPackageFullName()));
        }

        return AgentTaskItemStatus.DONE == resultTaskItem.getStatus();
    }

    /**
     * Same update with no removed server, so the log line uses the item's own server.
     */
    private boolean doUpdateAgentTaskStatus(AgentTaskItem agentTaskItem, AgentTaskItemStatus statusToUpdate,
                                            String errorDataToUpdate, AgentTaskItemFailureReason failureReason) {
        return doUpdateAgentTaskStatus(agentTaskItem, statusToUpdate, errorDataToUpdate, null, failureReason);
    }

    /**
     * Applies a status with its side effects and returns true only when the status really changed.
     * Moving a finished item back to an unfinished status is refused with a warning; for example
     * FAILED to QUEUED returns false.
     */
    private boolean doUpdateAgentTaskStatus(final AgentTaskItem agentTaskItem, AgentTaskItemStatus statusToUpdate, String errorDataToUpdate,
                                            EndpointServer removedServer, AgentTaskItemFailureReason failureReason) {
        if (agentTaskItem.getStatus().isFinished() && !statusToUpdate.isFinished()) {
            logger.warn("Tried to set status {} to item {} which already had status {}. Ignoring!", statusToUpdate, agentTaskItem.getId(), agentTaskItem.getStatus());
            return false;
        }
        // Runs for any finished target, even when the item already has that status, so a repeated
        // DONE publishes the finish event again.
        if (statusToUpdate.isFinished()) {
            agentTaskItem.updateStartEndDateIfNull(new java.util.Date());
            eventPublisher.publishEvent(new AgentTaskItemFinishedEvent(this, agentTaskItem));
        }
        // New error data replaces old only when it is non-null, unless there was none; existing
        // "x" with new null keeps "x".
        if (agentTaskItem.getErrorData() == null || errorDataToUpdate != null) {
            agentTaskItem.setErrorData(errorDataToUpdate);
        }
        // The first failure reason sticks; later ones are ignored.
        if (agentTaskItem.getFailureReason() == null && failureReason != null) {
            agentTaskItem.setFailureReason(failureReason);
        }
        // Refresh events and the audit log line are sent only on a real change.
        if (!statusToUpdate.equals(agentTaskItem.getStatus())) {
            logger.trace("Change status from {} to {} for item {}", agentTaskItem.getStatus(), statusToUpdate, agentTaskItem.getId());
            agentTaskItem.setStatus(statusToUpdate);
            refreshEvents(agentTaskItem);
            logTaskItemDetails(agentTaskItem, removedServer);
            return true;
        }
        return false;

    }

    /**
     * Refreshes the library entry of the item's package when it is known, or the whole library for
     * REMOVE, REMOVE_VLINK and REMOVE_SERVER without a package. The task and server change events
     * are then always sent.
     */
    private void refreshEvents(AgentTaskItem agentTaskItem) {
        AgentTask task = agentTaskItem.getTask();
        AgentTaskAction action = task.getAction();

        DefaultRefreshDetailsEvent agentTask = null;

        boolean agentPackageToRefreshIsKnown = (agentTaskItem.getAgentPackage() != null);
        boolean actionAffectsLibraryView = AgentTaskAction.REMOVE.equals(action) || AgentTaskAction.REMOVE_VLINK.equals(action) ||
                AgentTaskAction.REMOVE_SERVER.equals(action);

        if (agentPackageToRefreshIsKnown) {
            agentTask = new DefaultRefreshDetailsEvent(RefreshEventType.LIBRARY,
                    RefreshEventDetails.RefreshDetailsEventType.CHANGED, agentTaskItem.getAgentPackage().getId());
        } else if (actionAffectsLibraryView) {
            //The action probably didn't add a new package, but it potentially decreased the library view to be refreshed.
            agentTask = new DefaultRefreshDetailsEvent(RefreshEventType.LIBRARY);
        }

        if (agentTask != null) {
            eventGenerator.modelChanged(agentTask);
        }

        sendModelChangedEvent(task);
    }

    /**
     * The server event carries no ids, so it signals a general server change rather than specific
     * servers.
     */
    private void sendModelChangedEvent(AgentTask task) {
        DefaultRefreshDetailsEvent taskChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK);
        taskChangedEvent.getChanged().add(task.getId());

        DefaultRefreshDetailsEvent endpointChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ENDPOINT_SERVER);

        eventGenerator.modelChanged(taskChangedEvent, endpointChangedEvent);
    }

    /*
     * Server will be not linked to the agent task item in case of server removal.
     */
    private void logTaskItemDetails(AgentTaskItem agentTaskItem, EndpointServer removedServer) {

        // Writes an INFO line for DONE items and an ERROR line for FAILED ones; other statuses log
        // nothing.
        final MachineId machineId;
        final EndpointServer endpointServer;

        if (removedServer != null) {
            endpointServer = removedServer;
        } else {
            endpointServer = agentTaskItem.getEndpointServer();
        }

        machineId = endpointServer.getMachineId();
        AgentTask task = agentTaskItem.getTask();
        String vmName = endpointServer.getObjectDescription();
        Activity activity = task.getActivity();
        Agent agent = agentTaskItem.getItemAgent();

        StringBuilder msgBuilder = new StringBuilder();
        String agentDisplayName = getDisplayName(agent);

        if (agentTaskItem.getStatus().equals(AgentTaskItemStatus.DONE)) {

            // These five actions start the message with the word for agent and the tool display
            // name before the action wording.
            if (task.getAction() == AgentTaskAction.START ||
                    task.getAction() == AgentTaskAction.STOP ||
                    task.getAction() == AgentTaskAction.REMOVE ||
                    task.getAction() == AgentTaskAction.RESTART ||
                    task.getAction() == AgentTaskAction.TAKEOVER) {
                msgBuilder.append(Messages.message("service_agent")).append(" ");
                msgBuilder.append(agentDisplayName);
                msgBuilder.append(" ");
            }
            String details = null;
            // Adds the action's wording; DEREGISTER, REGISTER and SET_GROUPS also pass the item's
            // error data as log details.
            switch (task.getAction()) {
                case REMOVE:
                    msgBuilder.append(Messages.message("service_removed")).append(" ").append(Messages.message("service_from_server")).append(" ");
                    break;
                case STOP:
                    msgBuilder.append(Messages.message("service_stopped")).append(" ").append(Messages.message("service_on_server")).append(" ");
                    break;
                case DEREGISTER:
                    msgBuilder.append(Messages.message("service_deregistered")).append(" ").append(Messages.message("service_agent")).append(" ");
                    msgBuilder.append(agentDisplayName);
                    details = agentTaskItem.getErrorData();
                    break;
                case START:
                    msgBuilder.append(Messages.message("service_started")).append(" ").append(Messages.message("service_on_server")).append(" ");
                    break;
                case RESTART:
                    msgBuilder.append(Messages.message("service_restarted")).append(" ").append(Messages.message("service_on_server")).append(" ");
                    break;
		        case TAKEOVER:
		            msgBuilder.append(Messages.message("service_takeover")).append(" ").append(Messages.message("service_on_server")).append(" ");
			        break;
                case INSTALL_VLINK:
                    msgBuilder.append(Messages.message("service_vLink_deployed")).append(" ");
                    break;
                case REMOVE_SERVER:
                    msgBuilder.append(Messages.message("service_server_removed")).append(" ");
                    break;
                case REMOVE_VLINK:
                    msgBuilder.append(Messages.message("service_vLink_removed")).append(" ");
                    break;
                case UPDATE_STATE:
                    msgBuilder.append(Messages.message("service_server_info_refreshed")).append(" ");
                    break;
                case UPGRADE_LOADER:
                    msgBuilder.append(Messages.message("service_connector_loader_upgraded")).append(" ");
                    break;
                case UPGRADE_VLINK:
                    msgBuilder.append(Messages.message("service_vLink_upgraded")).append(" ");
                    break;
                case RECONFIGURE_VLINK:
                    msgBuilder.append(Messages.message("service_vLink_reconfigured")).append(" ");
                    break;
                case REGISTER:
                    msgBuilder.append(Messages.message("service_registered")).append(" ").append(Messages.message("service_agent")).append(" ").append(agentDisplayName);
                    details = agentTaskItem.getErrorData();
                    break;
                case SET_GROUPS:
                    msgBuilder.append(Messages.message("service_set_groups")).append(" ").append(Messages.message("service_agent")).append(" ");
                    msgBuilder.append(agentDisplayName);
                    details = agentTaskItem.getErrorData();
                    break;
                // Names the backend, or "REMOVED" when it can no longer be read.
                case INVOKE_RUNNABLE:
                    Backend backend = backendService.readById(agentTaskItem.getBackendId());
                    String backendName = (backend != null) ? backend.getName() : "REMOVED";
                    msgBuilder.append(Messages.message("gwtrpc_run_backend_discovery", backendName));
                    break;
                case RUN_AUTOMATION_TASK:
                    msgBuilder.append(Messages.message("logs.automation_scripts.finished"));
                    break;
                case NOTIFY_REBOOT:
                    msgBuilder.append(Messages.message("logs.notify_reboot.finished"));
                    break;
                case PRE_PATCHING_NOTIFICATION:
                    msgBuilder.append(Messages.message("logs.prepatch.notification.finished"));
                default:
                    break;
            }

            // Adds the server name after the wording except for actions whose message already
            // names an agent or backend.
            appendServerNameIfNeeded(vmName, msgBuilder, task.getAction());
            logService.log(LogLevel.INFO, msgBuilder.toString(), details, activity.getCreateUser(), task.getRefId(),
                    task.getAction(), agent, vmName, machineId, activity.getTicketId());

        } else if (agentTaskItem.getStatus().equals(AgentTaskItemStatus.FAILED)) {
            // REMOVE_VLINK, INVOKE_RUNNABLE and INSTALL_VLINK have their own wording. Any other
            // action reads as a failure to <action in lower case>, with the agent when it has a
            // name, on the server.
            if (task.getAction() == AgentTaskAction.REMOVE_VLINK) {
                msgBuilder.append(Messages.message("service_failed_to_remove_vLink")).append(" ").append(Messages.message("service_on_server")).append(" ");
                msgBuilder.append(vmName);
            } else if (task.getAction() == AgentTaskAction.INVOKE_RUNNABLE) {
                Backend backend = backendService.readById(agentTaskItem.getBackendId());
                String backendName = (backend != null) ? backend.getName() : "REMOVED";
                msgBuilder.append(Messages.message("gwtrpc_run_backend_discovery_failed", backendName));
            } else if (task.getAction() == AgentTaskAction.INSTALL_VLINK) {
                msgBuilder.append(Messages.message("service_failed_to_deploy_connector", agentDisplayName)).append(" ").append(Messages.message("service_on_server")).append(" ").append(vmName);
            } else {
                msgBuilder.append(Messages.message("service_failed_to")).append(" ").append(task.getAction().toString().toLowerCase());
                if (agent != null && agent.getName() != null) {
                    msgBuilder.append(" ").append(Messages.message("service_agent")).append(" ").append(agentDisplayName);
                }
                msgBuilder.append(" ").append(Messages.message("service_on_server")).append(" ").append(vmName);
            }

            logService.log(LogLevel.ERROR, msgBuilder.toString(), agentTaskItem.getErrorData(), activity.getCreateUser(), task.getRefId(),
                    task.getAction(), agent, vmName, machineId, activity.getTicketId());
        }
    }

    /**
     * Returns the tool's display name for an agent with both name and version; blank for anything
     * missing, and a warning when no tool version is found.
     */
    private String getDisplayName(Agent agent) {
        if (agent != null && !StringUtils.isBlank(agent.getName()) && !StringUtils.isBlank(agent.getVersion())) {
            ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
            if (toolVersionBo == null) {
                logger.warn("Couldn't find tool for agent = {} and version {}", agent.getName(), agent.getVersion());
                return "";
            }
            return toolVersionBo.getDisplayName();
        }
        return "";
    }


    /**
     * REGISTER, DEREGISTER, SET_GROUPS, RUN_AUTOMATION_TASK, NOTIFY_REBOOT,
     * PRE_PATCHING_NOTIFICATION and INVOKE_RUNNABLE skip the server name.
     */
    private void appendServerNameIfNeeded(String vmName, StringBuilder msgBuilder, AgentTaskAction taskAction) {
        if (!(taskAction.equals(AgentTaskAction.REGISTER) || taskAction.equals(AgentTaskAction.DEREGISTER) || taskAction.equals(AgentTaskAction.SET_GROUPS) ||
                taskAction.equals(AgentTaskAction.RUN_AUTOMATION_TASK) || taskAction.equals(AgentTaskAction.NOTIFY_REBOOT) ||
                taskAction.equals(AgentTaskAction.PRE_PATCHING_NOTIFICATION) || taskAction.equals(AgentTaskAction.INVOKE_RUNNABLE))) {
            msgBuilder.append(vmName);
        }
    }

    @Transactional
    @Override
    @PermitAll
    public void setAgentTaskStatus(AgentTask task, AgentTaskStatus status) {
        AgentTask agentTask = agentTaskDao.get(task.getId());
        // Finished statuses go through the updater service so the change is handled in one place.
        if (AgentTaskStatus.FAILED.equals(status) || AgentTaskStatus.COMPLETED.equals(status)) {
            activityUpdaterService.updateCompletedOrFailedAgentTask(task.getId(), status);
        } else {
            // IN_PROGRESS never overwrites FAILED or COMPLETED, so a late progress report cannot
            // reopen a finished task; other statuses are written as given.
            if (!(AgentTaskStatus.IN_PROGRESS.equals(status) &&
                    (AgentTaskStatus.FAILED.equals(agentTask.getStatus()) || AgentTaskStatus.COMPLETED.equals(agentTask.getStatus())))) {
                agentTask.setStatus(status);
            }
        }
    }

    /**
     * Ends every unfinished item of the task with the given status and reason, then marks the task
     * FAILED even if no item changed. Returns whether any item changed.
     */
    @Override
    @Transactional
    @PermitAll
    public boolean terminateNonProcessedAgentTaskItems(Long taskId, String reason, AgentTaskItemStatus status) {
        AgentTask agentTask = agentTaskDao.get(taskId);
        List<AgentTaskItem> items = agentTask.getItems();
        boolean isAnItemUpdated = terminateNonProcessedAgentTaskItems(items, reason, status);
        activityUpdaterService.updateCompletedOrFailedAgentTask(taskId, AgentTaskStatus.FAILED);
        return isAnItemUpdated;
    }

    /**
     * Ends the listed items by id; the tasks' own statuses are left as they are.
     */
    @Override
    @Transactional
    @PermitAll
    public void terminateAgentTaskItems(List<Long> agentTaskItems, String reason, AgentTaskItemStatus status) {
        terminateNonProcessedAgentTaskItems(agentTaskItemDao.get(agentTaskItems), reason, status);
    }

    /**
     * Sets status, reason and end date on each unfinished item and publishes its finish event,
     * then does the same to its dependents. doUpdateAgentTaskStatus is bypassed, so no per-item
     * log line or library refresh is made.
     */
    private boolean terminateNonProcessedAgentTaskItems(List<AgentTaskItem> items, String reason, AgentTaskItemStatus status) {
        DefaultRefreshDetailsEvent itemsChanged = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM,
                RefreshEventDetails.RefreshDetailsEventType.CHANGED);
        boolean isAnItemUpdated = false;
        for (AgentTaskItem item : items) {
            if (!item.getStatus().isFinished()) {
                item.setStatus(status);
                item.setErrorData(reason);
                item.updateStartEndDateIfNull(new java.util.Date());
                eventPublisher.publishEvent(new AgentTaskItemFinishedEvent(this, item));
                updateDependeesRecursively(reason, status, item, itemsChanged);
                isAnItemUpdated = true;
                itemsChanged.getChanged().add(item.getId());
            }
        }
        // The audit entry and the refresh batch go out only for CANCELLED, and only when something
        // changed.
        if (isAnItemUpdated && AgentTaskItemStatus.CANCELLED.equals(status)) {
            logService.auditByLoggedInUser(Messages.message("service_tasks_terminated"));
            eventGenerator.modelChanged(itemsChanged);
        }
        return isAnItemUpdated;
    }

    private void updateDependeesRecursively(String reason, AgentTaskItemStatus status, AgentTaskItem item, DefaultRefreshDetailsEvent itemsChanged) {
        List<AgentTaskItem> dependentByDependee = agentTaskItemService.findDependentByDependee(item);
        for (AgentTaskItem dependee : dependentByDependee) {
            // Finished dependents keep their status but are still walked, so unfinished items
            // further down are reached.
            if (!dependee.getStatus().isFinished()) {
                dependee.setStatus(status);
                dependee.setErrorData(reason);
                dependee.updateStartEndDateIfNull(new java.util.Date());
                eventPublisher.publishEvent(new AgentTaskItemFinishedEvent(this, dependee));
                itemsChanged.getChanged().add(dependee.getId());
            }
            updateDependeesRecursively(reason, status, dependee, itemsChanged);
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentTask> getAllRunningTasks() {
        return agentTaskRepository.findAllRunningTasks();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentTask> getAgentTasksByCurrentUser(AgentTaskStatus status) {
        AppUser user = authorizationService.readLoggedInUser();
        return agentTaskDao.getTasksByUser(status, user);
    }

    /**
     * Throws PermissionException when the user lacks the permission needed for the action. START
     * and STOP need start-and-stop rights; vLink, automation and notification actions need apply
     * rights; REMOVE_SERVER needs discovery-source rights; RUN_SCRIPT needs an admin. Actions not
     * listed are not checked here.
     */
    private void checkUserPermissions(AgentTaskAction action, Collection<Long> vmIds) throws PermissionException {
        switch (action) {
            case STOP:
            case START:
                if (!signInProvider.hasPermission(Permission.START_AND_STOP_SERVICE.name())) {
                    throw new PermissionException(Messages.message("service_start_and_stop_permission_is_required"));
                }
                break;
            case INSTALL_VLINK:
            case UPGRADE_VLINK:
            case RECONFIGURE_VLINK:
            case RUN_AUTOMATION_TASK:
            case NOTIFY_REBOOT:
            case PRE_PATCHING_NOTIFICATION:
                if (!signInProvider.hasPermission(Permission.APPLY_SERVICE.name())) {
                    throw new PermissionException(Messages.message("service_apply_services_permission_is_required"));
                }
                break;
            case REMOVE_SERVER:
                if (!signInProvider.hasPermission(Permission.MANAGE_DISCOVERY_SOURCE.name())) {
                    throw new PermissionException(Messages.message("service_remove_server_permission_is_required"));
                }
                break;
            case REMOVE_VLINK:
                hasPermissionsToRemoveAgents(vmIds);
                break;
            case RUN_SCRIPT:
                if (!authorizationService.isAdmin()) {
                    throw new PermissionException(Messages.message("service_only_admin_can_run_script"));
                }
                break;
        }
    }

    /**
     * Needs apply rights and rights to manage every agent installed on the chosen servers; with no
     * installed agents, only apply rights are checked.
     */
    private void hasPermissionsToRemoveAgents(Collection<Long> vmIds) throws PermissionException {

        if (!signInProvider.hasPermission(Permission.APPLY_SERVICE.name())) {
            throw new PermissionException(Messages.message("service_apply_permission_is_required"));
        }

        List<Agent> agents = agentInstallationDao.getInstalledAgentsByVms(vmIds);

        if (!agents.isEmpty() && !authorizationService.canManageTools(agents.stream().map(Agent::getName).toArray(String[]::new))) {
            throw new PermissionException(Messages.message("service_remove_branovia_not_enough_permissions_agents"));
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<AgentTaskItem> findNoneFinishedStartOrRemoveItemForServerAndAgent(EndpointServer vm, Agent agent) {
        try {
            return agentTaskItemDao.findNoneFinishedStartOrRemoveItemForServerAndAgent(vm, agent);
        } catch (Exception e) {
            logger.error("failed to find requested items", e);
            throw e;
        }
    }


    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<AgentTask> getAllAgentTasksWhichDidntCompleteYet() {
        return agentTaskDao.getAllNonCompleted();
    }

    /**
     * Maps the items to server ids with one query and searches those servers in one call. Items
     * whose server no longer exists are kept with the server cleared; items whose server the
     * search does not return are dropped. Input order is kept.
     */
    private List<AgentTaskItem> filterResultsOnBaseRuleAndAgentTask(List<AgentTaskItem> agentTaskItems) {
        if (CollectionUtils.isEmpty(agentTaskItems)) {
            return agentTaskItems;
        }

        List<Long> taskItemIds = Lambda.extract(agentTaskItems, Lambda.on(AgentTaskItem.class).getId());
        Map<Long, Long> taskItemIdToServerIdMap = agentTaskItemDao.getMapAgentTaskItemIdToEndpointServerIdByAgentTaskItemIds(taskItemIds.toArray(new Long[taskItemIds.size()]));
        List<EndpointServer> scopedEndpointServers = endpointServerService.search(taskItemIdToServerIdMap.values().toArray(new Long[taskItemIdToServerIdMap.size()])).getResults();
        Map<Long, EndpointServer> scopedServersMap = Lambda.index(scopedEndpointServers, Lambda.on(EndpointServer.class).getId());

        List<AgentTaskItem> result = new ArrayList<>();
        for (AgentTaskItem taskItem : agentTaskItems) {
            Long serverId = taskItemIdToServerIdMap.get(taskItem.getId());
            // A null server id means the item's server has been removed.
            if (deletedServer(serverId)) {
                taskItem.setVm(null);
                result.add(taskItem);
                continue;
            }

            EndpointServer endpointServer = scopedServersMap.get(serverId);
            if (endpointServer != null) {
                taskItem.setVm(endpointServer);
                result.add(taskItem);
            }
        }
        return result;
    }

    private boolean deletedServer(Long serverId) {
        return serverId == null;
    }

    /**
     * A server counts as accessible when a search by its id returns it.
     */
    private boolean hasAccessToVm(EndpointServer endpointServer) {
        return !endpointServerService.search(new Long[]{endpointServer.getId()}).getResults().isEmpty();
    }

    /**
     * Keys counters by failure reason; Collectors.toMap throws IllegalStateException if two
     * counters share a reason.
     */
    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public Map<AgentTaskItemFailureReason, AgentTaskFailureReasonCounter> getAgentTaskFailureReasonCounter(AgentTask agentTask) {
        return agentTaskItemDao.getAgentTaskFailureReasonCounter(agentTask).stream().collect(Collectors.toMap(AgentTaskFailureReasonCounter::getFailureReason, Function.identity()));
    }

    /**
     * Sends a refresh event only when the status was actually set.
     */
    @Override
    @Transactional
    @PermitAll
    public void updateCompletedOrFailedAgentTask(Long taskId, AgentTaskStatus currentStatus) {
        AgentTask agentTask = agentTaskDao.get(taskId);
        // Skip tasks that are already completed or failed.
        if (agentTask != null && !(AgentTaskStatus.COMPLETED.equals(agentTask.getStatus()) || AgentTaskStatus.FAILED.equals(agentTask.getStatus()))) {
            agentTask.setStatus(currentStatus);

            eventGenerator.modelChanged(
                    new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK, RefreshEventDetails.RefreshDetailsEventType.CHANGED, agentTask.getId()));
        }
    }

    /**
     * The count query returns one row, whose value is the total.
     */
    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public Long getTotalCountByFilter(JsonQuery jsonFilter, Class<?> entityClass) {
        TypedQuery<Long> countEntries = queryEngine.countEntries(entityClass, jsonFilter);
        return countEntries.getResultList().get(0);
    }

    @Transactional(readOnly = true)
    @Override
    @PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
    public List<AgentTask> getAgentTasksByFilter(JsonQuery jsonQuery) {
        TypedQuery<AgentTask> typedQuery = queryEngine.toTypedQuery(AgentTask.class, jsonQuery);
        return typedQuery.getResultList();
    }

    /**
     * Runs one grouped count per requested column and turns each into a facet, in the order of the
     * column keys.
     */
    @Transactional(readOnly = true)
    @Override
    @PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
    public List<ColumnFacet> getColumnFacetList(JsonQuery query, List<String> columnKeysForFacets, Class<?> entityClass) {
        List<ColumnFacet> facetsList = new ArrayList<>();
        for (String columnName : columnKeysForFacets) {
            Map<String, Long> singleColumnFacetList = queryEngine.countGroupedByField(entityClass, query, columnName);
            facetsList.add(QueryEngineUtil.convertMapToFacets(columnName, singleColumnFacetList));
        }
        return facetsList;
    }

    @Transactional(readOnly = true)
    @Override
    @PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
    public List<AgentTaskItem> getAgentTaskItemsByFilter(JsonQuery jsonQuery) {
        TypedQuery<AgentTaskItem> typedQuery = queryEngine.toTypedQuery(AgentTaskItem.class, jsonQuery);
        return typedQuery.getResultList();
    }

    @Transactional(readOnly = true)
    @Override
    @PermitAll
    public Activity getActivityByTaskId(final Long taskId) {
        AgentTask agentTask = agentTaskDao.get(taskId);
        return agentTask.getActivity();
    }

    /**
     * A DEREGISTER task already in the activity is reused, so all preliminary de-register items of
     * one activity share a task.
     */
    private AgentTask getOrCreatePreliminaryDeregisterTask(Activity activity) {
        return getOrCreateClosingTask(activity, AgentTaskAction.DEREGISTER);
    }

    private AgentTask getOrCreateClosingSetGroupsTask(Activity activity) {
        return getOrCreateClosingTask(activity, AgentTaskAction.SET_GROUPS);
    }

    private AgentTask getOrCreateClosingReconfigVlinkTask(Activity activity) {
        return getOrCreateClosingTask(activity, AgentTaskAction.RECONFIGURE_VLINK);
    }

    /**
     * Returns the first task in the activity with the action, including one a command itself
     * created; otherwise it creates one and adds it to the activity at once, so later lookups find
     * it.
     */
    private AgentTask getOrCreateClosingTask(Activity activity, AgentTaskAction agentTaskAction) {
        for (AgentTask existingTask : activity.getTasks()) {
            if (agentTaskAction.equals(existingTask.getAction())) {
                return existingTask;
            }
        }
        AgentTask preliminaryTask = agentTaskDao.ensure(activity, agentTaskAction);
        activity.getTasks().add(preliminaryTask);
        return preliminaryTask;
    }

    /**
     * For an agentless package, updates the installation record or creates one as RUNNING. A full
     * agent must already have a record, or IllegalArgumentException is thrown. The backend from
     * the package and its comma-separated groups are then written to the record, so the package
     * must have a backend.
     */
    @Override
    @Transactional
    @PermitAll
    public void updateInstallationBackendAndGroups(EndpointServer endpointServer, Agent agent, AgentPackage agentPackage) {
        EndpointVagent agentInstallation = agentInstallationDao.getAgentInstallation(endpointServer, agent.getName(), agent.getVersion());
        AgentPackage.Type agentType = agentPackage.getType();
        if (agentInstallation != null && AgentPackage.Type.AGENT_LESS.equals(agentType)) {
            agentInstallation.setAgentPackage(agentPackage);
            agentInstallation.setAgentPackageFullName(agentPackage.getFullName());
        } else if (agentInstallation == null && AgentPackage.Type.AGENT_LESS.equals(agentType)) {
            agentInstallation = new EndpointVagent();
            agentInstallation.setEndpointServer(endpointServer);
            agentInstallation.setAgent(agent);
            agentInstallation.setAgentPackage(agentPackage);
            agentInstallation.setAgentPackageFullName(agentPackage.getFullName());
            agentInstallation.setStatus(EndpointVagentStatus.RUNNING);
            agentInstallation.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
            agentInstallationDao.persist(agentInstallation);
        } else if (agentInstallation == null) {
            throw new IllegalArgumentException("Could not find agent installation for endpoint " + endpointServer + " and agent " + agent);
        }

        EndpointServer backend = endpointServerService.readNotSecured(agentPackage.getBackend().getId());

        agentInstallation.setBackend(backend);
        agentInstallation.setGroupNames(toGroupList(agentPackage.getBackendPolicyGroup()));
    }

    /**
     * Clears the backend and groups; an agentless installation exists only through its backend
     * link, so its record is deleted.
     */
    @Override
    @Transactional
    @PermitAll
    public void removeInstallationBackendAndGroups(EndpointServer endpointServer, Agent agent) {
        EndpointVagent agentInstallation = agentInstallationDao.getAgentInstallation(endpointServer, agent.getName(), agent.getVersion());
        agentInstallation.setBackend(null);
        agentInstallation.setGroupNames(new HashSet<>());
        if (agentInstallation.getAgentPackage().getType() == AgentPackage.Type.AGENT_LESS) {
            agentInstallationDao.delete(agentInstallation);
        }
    }

    /**
     * Replaces only the group names, leaving the backend as it is.
     */
    @Override
    @Transactional
    @PermitAll
    public void updateBackendGroups(EndpointServer endpointServer, Agent agent, AgentPackage agentPackage) {
        EndpointVagent agentInstallation = agentInstallationDao.getAgentInstallation(endpointServer, agent.getName(), agent.getVersion());
        agentInstallation.setGroupNames(toGroupList(agentPackage.getBackendPolicyGroup()));
    }

    /**
     * Registered means an installation record exists and has a backend.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean isAgentOnServerRegisteredToABackend(final EndpointServer endpointServer, final Agent agent) {
        EndpointVagent agentInstallation = agentInstallationDao.getAgentInstallation(endpointServer, agent.getName(), agent.getVersion());
        return (agentInstallation != null && agentInstallation.getBackend() != null);
    }

    /**
     * Passes COMPLETED and FAILED to the DAO query together with the item ids.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentTask> readNotCompletedAgentTasksByAgentTaskItemIds(List<Long> taskItemIds) {
        return agentTaskDao.findByStatusesByAgentTaskItems(Arrays.asList(AgentTaskStatus.COMPLETED, AgentTaskStatus.FAILED), taskItemIds);
    }

    /**
     * Deletes a batch of at most limit finished items (DONE, CANCELLED or FAILED), newest create
     * date first, and then cleans up empty tasks, activities and orphan WSUS group activities.
     * Returns the number of items deleted, 0 when none were found.
     */
    @Override
    @Transactional
    @PermitAll
    public int deleteByLimit(int limit) {
        if (logger.isDebugEnabled()) {
            logger.debug("delete agent task items by limit " + limit);
        }

        final List<Long> itemTaskIds = agentTaskItemService.readTaskItemIdsByStatus(Arrays.asList(AgentTaskItemStatus.DONE, AgentTaskItemStatus.CANCELLED, AgentTaskItemStatus.FAILED),
                PageRequest.of(1, limit, Sort.by(Sort.Direction.DESC, "createDate")));

        if (!itemTaskIds.isEmpty()) {
            agentTaskItemService.deleteByIds(itemTaskIds.toArray(new Long[itemTaskIds.size()]));
            if (logger.isDebugEnabled()) {
                logger.debug("{} task items were deleted", itemTaskIds.size());
            }
            // Runs only after items were deleted, since only then can tasks or activities have
            // become empty.
            deleteEmptyTasksAndActivities();
            wsusGroupActivityService.deleteOrphanActivities();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No task items found to be deleted");
            }
        }
        return itemTaskIds.size();
    }

    /**
     * Splits on commas without trimming; duplicates collapse, so "a,b,a" gives {a,b}.
     */
    private Set<String> toGroupList(final String backendPolicyGroup) {
        Set<String> groupsSet = new HashSet<>();
        List<String> groups = Arrays.asList(backendPolicyGroup.split(","));
        for (String group : groups) {
            groupsSet.add(group);
        }
        return groupsSet;
    }

    /**
     * Tasks go first, so activities emptied by that step are deleted in the same pass.
     */
    private void deleteEmptyTasksAndActivities() {
        int tasksDeleted = agentTaskDao.deleteTasksWithoutTaskItems();
        logger.debug("{} tasks were deleted", tasksDeleted);
        int activitiesDeleted = activityDao.deleteActivitiesWithoutTasks();
        logger.debug("{} activities were deleted", activitiesDeleted);
    }

    @Transactional(readOnly = true)
    @Override
    @PermitAll
    public List<AgentTask> readByStatusesAndEndpoint(List<AgentTaskStatus> statuses, EndpointServer server) {
        return agentTaskDao.findByStatusesAndEndpoint(statuses, server);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public AgentTaskItem getAgentTaskItemById(Long id) {
        // A null id makes Validate throw IllegalArgumentException before any lookup.
        Validate.notNull(id, "AgentTaskItem id cannot be null");
        return agentTaskItemDao.get(id);
    }

    /**
     * Ends the unfinished items matched by the query; their tasks' statuses are not recomputed
     * here.
     */
    @Override
    @Transactional
    @PermitAll
    public void terminateNonProcessedAgentTaskItemsByQuery(JsonQuery jsonQuery, String failReason, AgentTaskItemStatus status) {
        terminateNonProcessedAgentTaskItems(getAgentTaskItemsByFilter(jsonQuery), failReason, status);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('VIEW_ACTIVITIES')")
    public PageDto<ActivityAgentTaskDto> searchAgentTasksPage(JsonQuery query) {
        SearchResult<AgentTask> agentTaskSearchResult = SearchResult.empty();
        // JsonQuery.none() is matched by reference and gives an empty page without running a
        // query.
        if (query != JsonQuery.none()) {
            agentTaskSearchResult = queryEngine.executeQuery(AgentTask.class, query);
        }
        // The tool map is read once and shared by every row conversion.
        Map<Agent, ToolVersionBo> agentToToolVersionMap = toolVersionService.mapAllPermittedToolsByAgent();
        return pageConverter.toDto(agentTaskSearchResult, from -> activityConverter.convertToActivityAgentTaskDto(from, agentToToolVersionMap));
    }
}
