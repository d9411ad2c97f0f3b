/*
 * Manages the library of agent packages: personalized reads, and create, update, copy and delete
 * under the MANAGE_LIBRARY authority. Secured reads go through search, which narrows the query on
 * managementToolName for the logged-in user, so readByIdAndVerifyExistence, and through it update
 * and delete, only reach packages visible to that user. The NotSecured readers call the repository
 * directly and skip that narrowing. Writes stamp dates, revision and creating user, check the name
 * is unique within the agent name, write an audit log entry and then save. Deletion is refused
 * while policy or compliance rules reference the package and, unless forced, while it has
 * installations.
 */
package com.branovia.core.agentpackages.services;

import static com.branovia.core.localization.services.Messages.message;
import static org.apache.commons.lang.Validate.notNull;

import com.google.common.collect.Lists;
import com.branovia.core.agentpackages.NameExistsException;
import com.branovia.core.agentpackages.bo.AgentPackageBo;
import com.branovia.core.agentpackages.comparators.AgentPackageRevisionComparator;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.agentpackages.repositories.AgentPackageRepository;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.utils.PersonalizationUtil;
import com.branovia.core.installations.services.VirtualInstallationCountService;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleReaderService;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.services.OrchestrationScriptService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.LogLevel;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.vmanage.server.shared.RevisionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
final public class AgentPackageServiceImpl implements NewAgentPackageService {

    /**
     * JSON filter for an exact match on name, tool name and tool version; each value is escaped
     * with escapeJava before formatting, so quotes or backslashes in the input cannot break the
     * JSON.
     */
    private static final String BY_NAME_AND_TOOL_NAME_AND_TOOL_VERSION_TEMPLATE = "{\"$and\":[{\"name\":\"%s\"},{\"managementToolName\":\"%s\"},{\"managementToolVersion\":\"%s\"}]}";
    /**
     * Filter on the numeric id, filled with %d so the value needs no quoting.
     */
    private static final String BY_ID_TEMPLATE = "{\"id\":%d}";

    @Autowired
    private AgentPackageRepository agentPackageRepository;

    @Autowired
    private AgentPackageRevisionService agentPackageRevisionService;

    @Autowired
    private TimeService timeService;

    @PersistenceUnit
    private EntityManagerFactory emf;

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private AgentPackageRevisionService revisionService;

    @Autowired
    @Qualifier(value = "managementServicePersonalizationUtil")
    @Lazy
    private PersonalizationUtil personalizationUtil; // enriches queries for the logged-in user

    @Autowired
    @Lazy
    private PolicyRuleService policyRuleService;

    @Autowired
    private ComplianceRuleReaderService complianceRuleReaderService;

    @Autowired
    private LogService logService;

    /**
     * Hooks told about each package before it is deleted; because injection is optional, the empty
     * default stays when no such beans exist.
     */
    @Autowired(required = false)
    private List<AgentPackageCallback> callbacks = Collections.emptyList();

    @Autowired
    private VirtualInstallationCountService virtualInstallationCountService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private ToolService toolService;

    @Autowired
    @Lazy
    private ManagementServiceConverter managementServiceConverter;

    @Autowired
    private OrchestrationScriptService orchestrationScriptService;


    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<AgentPackage> search(JsonQuery query) {
        // Validate.notNull throws IllegalArgumentException for a null query before any
        // personalization.
        notNull(query, "The query is null");
        // Adds the logged-in user's restriction on the managementToolName field, so every secured
        // read below returns only what that user's view allows.
        JsonQuery personalizedQuery = personalizationUtil.personalize(query, "managementToolName");
        return queryService.executeQuery(AgentPackage.class, personalizedQuery);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> read() {
        // An unfiltered query, so the result is every package the personalized search lets
        // through.
        return search(JsonQuery.all()).getResults();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> readByNameAndToolInDescRevisionOrder(String name,
                                                                   String toolName,
                                                                   String toolVersion) {
        // sorted in descending revision order
        List<AgentPackage> result = Lists.newArrayList(search(new JsonQuery(
                new Filter(String.format(BY_NAME_AND_TOOL_NAME_AND_TOOL_VERSION_TEMPLATE,
                        StringEscapeUtils.escapeJava(name), StringEscapeUtils.escapeJava(toolName),
                        StringEscapeUtils.escapeJava(toolVersion)))))
                .getResults()
        );
        // reverseOrder flips the revision comparator, so the first element is the one it ranks
        // highest; an empty result stays empty.
        Collections.sort(result, Collections.reverseOrder(new AgentPackageRevisionComparator()));
        return result;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void delete(Long id, boolean force) {
        // Looks the package up through the personalized search, throwing IllegalArgumentException
        // when the id is missing or hidden from this user.
        AgentPackage agentPackage = readByIdAndVerifyExistence(id);

        if (agentPackage != null) {
            List<PolicyRule> rules = policyRuleService.readByAgentPackage(agentPackage);
            List<ComplianceRule> complianceRules = complianceRuleReaderService.readByAgentPackage(id);
            // Any attached policy or compliance rule blocks deletion even when force is set; the
            // message lists the rule labels built by getRulesNames, joined by commas.
            if (CollectionUtils.isNotEmpty(rules) || CollectionUtils.isNotEmpty(complianceRules)) {
                List<String> display = getRulesNames(rules, complianceRules);
                throw new AccessDeniedException(message("service_agent_service_cant_delete_policy_attached",
                        agentPackage.getFullName(), StringUtils.join(display, ",")
                ));
            }

            // force only skips the installation check; without it, one or more installations raise
            // IllegalStateException carrying the count.
            if (!force) {
                long countDeployments = virtualInstallationCountService.countInstallationsBy(agentPackage);
                if (countDeployments > 0) {
                    throw new IllegalStateException(message("agent_packages_package_is_deployed_warning_on_deletion",
                            agentPackage.getFullName(), Long.toString(countDeployments))
                    );
                }
            }

            // Callbacks run before the repository delete, so an exception from any callback stops
            // the method before the package is removed.
            onDelete(agentPackage);
            agentPackageRepository.delete(agentPackage);
            // The audit entry is written after the delete call and records the package through its
            // toString.
            logService.log(LogLevel.AUDIT, message("logs_AgentPackageService_remove", agentPackage.toString()), null,
                    authorizationService.readLoggedInUser()
            );

        } else {
            throw new IllegalArgumentException(message("service_agent_service_id_not_found", "" + id));
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public AgentPackage create(AgentPackage toPersist) {
        // Uniqueness is checked on the trimmed name within the same agent name and ignores
        // personalization, so a clash with a package the user cannot see is still reported.
        List<AgentPackage> agentPackages = readByAgentNameAgentNameNotSecured(toPersist.getName().trim(),
                toPersist.getAgent().getName());
        if (CollectionUtils.isNotEmpty(agentPackages)) {
            throw new NameExistsException(message("service_name_busy"));
        }

        // Sets create and update date to the same instant, a freshly generated revision and the
        // creating user on the object about to be saved.
        AppUser loggedInUser = fillPersistenceValuesAndReturnLoggedInUser(toPersist);

        // The tool version's display name is looked up only to fill the audit message.
        String displayName = toolVersionService.readByNameAndVersion(toPersist.getAgent().getName(),
                toPersist.getAgent().getVersion()).getDisplayName();
        logService.log(LogLevel.AUDIT, message("logs_AgentPackageService_createNewService", toPersist.getFullName(),
                displayName), null, loggedInUser
        );
        // save returns the persisted instance, which callers should use instead of the argument.
        return agentPackageRepository.save(toPersist);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public AgentPackage update(long id, AgentPackage updated) {
        // Loads through the personalized search, so an id the user cannot see fails with
        // IllegalArgumentException before anything is changed.
        AgentPackage persisted = readByIdAndVerifyExistence(id);

        // Refuses any change of tool, comparing the tool ids mapped from the stored and incoming
        // agent names.
        validateToolIdConsistency(persisted, updated);

        // The uniqueness check runs only when the trimmed new name differs from the stored one, so
        // keeping the name never conflicts with itself; stored 'web' with new ' web ' trims to
        // 'web', equals, and skips the check.
        if (!persisted.getName().equals(updated.getName().trim())) {
            List<AgentPackage> pack = readByAgentNameAgentNameNotSecured(updated.getName().trim(),
                    updated.getAgent().getName());
            if (CollectionUtils.isNotEmpty(pack)) {
                throw new IllegalArgumentException(message("service_name_busy"));
            }
        }

        Date date = timeService.readCurrentDate();
        AppUser loggedInUser = authorizationService.readLoggedInUser();

        // Values are copied onto the stored entity instead of saving the incoming object, so its
        // id, revision, create date and create user stay as stored.
        persisted.setName(updated.getName());
        persisted.setComment(updated.getComment());
        persisted.setAgent(updated.getAgent());

        // Properties are merged and replaced here, before the update date and backend fields are
        // set.
        copyAgentPackageProperties(persisted, updated);

        persisted.setUpdateDate(date);
        persistBackendAndOrchestrationScript(persisted, updated);
        // From here updated refers to the stored entity, so the audit entry and save use the
        // merged values.
        updated = persisted;

        String displayName = toolVersionService.readByNameAndVersion(updated.getAgent().getName(),
                updated.getAgent().getVersion()).getDisplayName();
        logService.log(LogLevel.AUDIT, message("logs_AgentPackageService_updateService", updated.getFullName(),
                displayName), null, loggedInUser);
        return agentPackageRepository.save(updated);
    }

    /**
     * Copies the backend settings and the orchestration script, delay and description as they are;
     * a null script on the incoming package clears the stored one.
     */
    private void persistBackendAndOrchestrationScript(AgentPackage persisted, AgentPackage updated) {
        persisted.setBackend(updated.getBackend());
        persisted.setBackendPolicyGroup(updated.getBackendPolicyGroup());

        persisted.setOrchestrationScript(updated.getOrchestrationScript());
        persisted.setOrchestrationDelayInSecs(updated.getOrchestrationDelayInSecs());
        persisted.setOrchestrationDescription(updated.getOrchestrationDescription());
    }

    private void validateToolIdConsistency(AgentPackage persisted, AgentPackage updated) {
        // nameToIdMapping is keyed by agent name; a name missing from the map yields null, and
        // unboxing it throws NullPointerException.
        long persistedAgentPackageToolId = toolService.nameToIdMapping().get(persisted.getAgent().getName()).longValue();
        long updatedAgentPackageToolId = toolService.nameToIdMapping().get(updated.getAgent().getName());
        // Ids are compared as primitive longs, so two different names mapped to the same tool id
        // pass.
        if (persistedAgentPackageToolId != updatedAgentPackageToolId) {
            throw new IllegalArgumentException("The management service tool cannot be edited");
        }
    }

    private void copyAgentPackageProperties(AgentPackage persisted, AgentPackage updated) {
        // The converter builds the merged property list from the stored and incoming packages, so
        // it runs before the stored list is cleared.
        List<AgentPackageProperty> properties =
                managementServiceConverter.copyPropertiesAndResolveMockPasswords(persisted, updated);
        // clear then addAll keeps the same collection instance on the entity while replacing its
        // contents.
        persisted.getProperties().clear();
        persisted.getProperties().addAll(properties);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public AgentPackage copy(AgentPackage source, String name) {
        // The name clash is checked on the trimmed name and the source's agent name, while the
        // copy keeps the name exactly as passed.
        List<AgentPackage> agentPackages = readByAgentNameAgentNameNotSecured(name.trim(), source.getAgent().getName());
        if (agentPackages != null && !agentPackages.isEmpty()) {
            throw new IllegalArgumentException(message("service_name_busy"));
        }
        // Starts from a new AgentPackage, so the source's id, revision, dates and creating user
        // are not carried over; properties are copied by the converter rather than shared.
        AgentPackage copiedAgentPackage = new AgentPackage().setName(name)
                .setAgent(source.getAgent())
                .setComment(source.getComment())
                .setProperties(managementServiceConverter.copyAgentPackageProperties(source.getProperties()))
                .setCustomConfigType(source.getCustomConfigType())
                .setType(source.getType())
                .setBackend(source.getBackend())
                .setBackendPolicyGroup(source.getBackendPolicyGroup())
                .setOrchestrationDelayInSecs(source.getOrchestrationDelayInSecs());

        // A source script is duplicated through the script service, with its file name passed for
        // both name arguments, so the copy gets its own script; a missing script stays null.
        OrchestrationScript orchestrationScriptCopy = source.getOrchestrationScript();
        if (orchestrationScriptCopy != null) {
            orchestrationScriptCopy = orchestrationScriptService.create(orchestrationScriptCopy.getFileName(),
                    orchestrationScriptCopy.getFileName(),
                    orchestrationScriptCopy.getContent());
        }
        copiedAgentPackage.setOrchestrationScript(orchestrationScriptCopy)
                .setOrchestrationDescription(source.getOrchestrationDescription());

        // Gives the copy its own dates, a newly generated revision and the creating user.
        AppUser loggedInUser = fillPersistenceValuesAndReturnLoggedInUser(copiedAgentPackage);

        logService.log(LogLevel.AUDIT, message("logs_AgentPackageService_copyServices", source.toString()),
                "A new service: " + copiedAgentPackage.toString() + " created via duplication of " + source.toString(),
                loggedInUser);
        return agentPackageRepository.save(copiedAgentPackage);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> readByNameLikeAndAgentNotSecured(String name, Agent agent) {
        // Appends % for a prefix match, so 'web' also finds 'web-2' and 'webapp'; any % or _
        // inside the name acts as a wildcard too.
        return agentPackageRepository.findByNameLikeAndAgent(name + "%", agent);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AgentPackage readByNameAndRevisionAndAgentNotSecured(String name, String revision, Agent agent) {
        return agentPackageRepository.findByNameAndRevisionAndAgent(name, revision, agent);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public AgentPackage readNotSecured(Long id) {
        // Evicts this id from the shared second-level cache so findById reads the row from the
        // database; a missing id returns null instead of throwing.
        emf.getCache().evict(AgentPackage.class, id);
        return agentPackageRepository.findById(id).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> readByAgentNameNotSecured(String name) {
        return agentPackageRepository.findByAgentName(name);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> readByAgentNameAgentNameNotSecured(String name, String agentName) {
        return agentPackageRepository.findByNameAndAgentName(name, agentName);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentPackage> readNoneBranoviaNotSecured() {
        // Every package whose agent name differs from "vlink", read without personalization.
        return agentPackageRepository.findByAgentNameNot("vlink");
    }

    @Override
    // Creates a new package from a built-in package definition
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public AgentPackage createForBuiltIn(AgentPackageBo agentPackageBo) {
        // The MANAGE_LIBRARY authority is not enough on its own: the user must also be allowed to
        // manage this agent's tool, else AccessDeniedException names the user.
        if (!authorizationService.canManageTools(agentPackageBo.getAgent().getName())) {
            throw new AccessDeniedException(message("service_not_enough_permissions",
                    authorizationService.readLoggedInUser().getUsername()));
        }

        AgentPackage agentPackage = new AgentPackage();
        agentPackage.setName(agentPackageBo.getName());
        agentPackage.setAgent(agentPackageBo.getAgent());
        agentPackage.setComment(agentPackageBo.getComment());
        agentPackage.setCreateUser(authorizationService.readLoggedInUser());
        Date date = timeService.readCurrentDate();
        agentPackage.setCreateDate(date);
        agentPackage.setUpdateDate(date);
        agentPackage.setCustomConfigType(CustomConfigType.PROPERTIES);
        // The new revision is derived from the highest existing revision found by prefix name
        // within the same agent, or from null when none exists.
        String latestRevision = getLatestRevision(agentPackage.getName(), agentPackage.getAgent());
        agentPackage.setRevision(agentPackageRevisionService.generateRevisionForNewPackage(agentPackage,
                latestRevision)
        );
        // Properties go through the copy constructor one by one, so the saved package does not
        // share property objects with the definition.
        agentPackage.setProperties(copy(agentPackageBo.getAgentPackageProperties()));
        return agentPackageRepository.save(agentPackage);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public AgentPackage readByIdAndVerifyExistence(Long id) {
        // searches for the id through a query so the personalization filter is applied
        SearchResult<AgentPackage> result =
                search(new JsonQuery(new Filter(String.format(AgentPackageServiceImpl.BY_ID_TEMPLATE, id))));
        // Zero hits, whether the id is missing or filtered out by personalization, give the same
        // IllegalArgumentException; otherwise the first hit is returned.
        if (result.getTotalResults() == 0) {
            throw new IllegalArgumentException(message("service_requested_management_service_not_found"));
        }
        return result.getResults().get(0);
    }

    private List<AgentPackageProperty> copy(List<AgentPackageProperty> agentPackageProperties) {
        // Presized to the source size; a null source list throws NullPointerException at size().
        List<AgentPackageProperty> copiedProperties = new ArrayList<AgentPackageProperty>(agentPackageProperties.size());
        for (AgentPackageProperty agentPackageProperty : agentPackageProperties) {
            copiedProperties.add(new AgentPackageProperty(agentPackageProperty));
        }
        return copiedProperties;
    }

    // Finds the highest revision among the packages whose name starts with the given name.
    private String getLatestRevision(String packageName, Agent agent) {
        // The prefix match can include other packages, such as 'web-2' when looking for 'web', and
        // their revisions count as well.
        List<AgentPackage> packages = readByNameLikeAndAgentNotSecured(packageName, agent);
        if (!packages.isEmpty()) {
            RevisionComparator comparator = new RevisionComparator();
            // Sorts the repository's list ascending with RevisionComparator on the revision
            // strings, so the last element holds the highest revision.
            Collections.sort(packages, (o1, o2) -> comparator.compare(o1.getRevision(), o2.getRevision()));
            AgentPackage last = packages.get(packages.size() - 1);
            return last.getRevision();

        }
        // No matching package at all yields null, which is then passed on to the revision
        // generator.
        return null;
    }

    private AppUser fillPersistenceValuesAndReturnLoggedInUser(AgentPackage toPersist) {
        Date date = timeService.readCurrentDate();
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        // Uses the one-argument revision generator, unlike createForBuiltIn, which also passes the
        // latest existing revision.
        String revision = revisionService.generateRevisionForNewPackage(toPersist);
        toPersist.setCreateDate(date).setUpdateDate(date).setRevision(revision).setCreateUser(loggedInUser);
        return loggedInUser;
    }

    private void onDelete(AgentPackage agentPackage) {
        // Callbacks run in list order; the first one that throws stops the rest.
        for (AgentPackageCallback callback : callbacks) {
            callback.onDelete(agentPackage);
        }
    }

    private List<String> getRulesNames(List<PolicyRule> rules, List<ComplianceRule> complianceRules) {
        // Each compliance rule is listed by name. All policy rules together add one fixed label,
        // however many there are. For example, compliance rules A and B plus any policy rule give
        // 'A','B','Auto Branovia Distribution' once delete joins them with commas.
        List<String> rulesNames = complianceRules.stream().map(ComplianceRule::getName).collect(Collectors.toList());
        if (!rules.isEmpty()) {
            rulesNames.add("Auto Branovia Distribution"); //TODO move to messages
        }
        // Each label is wrapped in single quotes for the deletion message.
        List<String> display = new ArrayList<>(rulesNames.size());
        rulesNames.stream().forEach(s -> display.add("'" + s + "'"));//TODO support translation
        return display;
    }
}
