/*
 * Manages Tool entities: it searches and lists them limited to what the logged-in user may see,
 * creates a tool or attaches a Vai to an existing one on upload, detaches or deletes tools when
 * Vais or native agents go away, and reorders a tool's rule priorities. For non-admins, visibility
 * comes from getPermittedToolsIds, which merges tool names granted directly and through LDAP
 * groups into a set of ids; search, nameToIdMapping and readByType narrow their results with it.
 * Reads meant for management go through verifyNotNullAndPermitted, which throws the same
 * EntityNotFoundException whether a tool is missing or not manageable. Vai changes are audited
 * through ToolVersionService before the tool itself changes.
 */
package com.branovia.core.agents.services;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.model.shared.Permission.CREATE_EDIT_RULES;
import static com.branovia.model.shared.Permission.EDIT_ALL_RULES;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.DetachedVai;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.repositories.ToolRepository;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleReaderService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.CollectionUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ToolServiceImpl implements ToolService {
    private static final Logger log = LoggerFactory.getLogger(ToolServiceImpl.class);

    private QueryEngineService queryEngineService;
    private AuthorizationService authorizationService;
    private ToolRepository repository;
    private MongoStyleQueryUtil mongoStyleQueryUtil;
    private ToolVersionService toolVersionService;
    private VaiService vaiService;
    private TimeService timeService;
    private EndpointNativeAgentService endpointNativeAgentService;
    private LogService logService;
    private CollectionUtil collectionUtil;
    private ComplianceRuleReaderService complianceRuleService;
    private NewAgentPackageService agentPackageService;

    @Autowired
    public void setQueryEngineService( QueryEngineService queryEngineService) {
        this.queryEngineService = queryEngineService;
    }
    @Autowired
    public void setAuthorizationService( AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }
    @Autowired
    public void setRepository( ToolRepository repository) {
        this.repository = repository;
    }
    @Autowired
    public void setMongoStyleQueryUtil( MongoStyleQueryUtil mongoStyleQueryUtil) {
        this.mongoStyleQueryUtil = mongoStyleQueryUtil;
    }
    @Autowired
    public void setToolVersionService( ToolVersionService toolVersionService) {
        this.toolVersionService = toolVersionService;
    }
    @Autowired
    public void setVaiService( VaiService vaiService) {
        this.vaiService = vaiService;
    }
    @Autowired
    public void setTimeService( TimeService timeService) {
        this.timeService = timeService;
    }
    @Autowired
    @Lazy
    public void setEndpointNativeAgentService( EndpointNativeAgentService endpointNativeAgentService) {
        this.endpointNativeAgentService = endpointNativeAgentService;
    }
    @Autowired
    public void setLogService( LogService logService) {
        this.logService = logService;
    }
    @Autowired
    public void setCollectionUtil( CollectionUtil collectionUtil) {
        this.collectionUtil = collectionUtil;
    }
    @Autowired
    public void setComplianceRuleService( ComplianceRuleReaderService complianceRuleService) {
        this.complianceRuleService = complianceRuleService;
    }
    /**
     * Also lazily injected, so the package service is resolved only when isToolWithoutDependencies
     * first needs it.
     */
    @Autowired
    @Lazy
    public void setAgentPackageService( NewAgentPackageService agentPackageService) {
        this.agentPackageService = agentPackageService;
    }

    /**
     * Serializes updateRulesPriorities across threads inside this service instance only; it does
     * not coordinate separate instances or processes.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Used only to reach the shared second-level cache for eviction in createOrAddFrom.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<Tool> search(JsonQuery query) {
        // Admins query without restriction. Other users get an id IN filter, and a user with no
        // permitted tools gets an empty result without the query running.
        if (!authorizationService.isAdmin()) {
            Collection<Long> permittedToolsIds = getPermittedToolsIds();
            if (permittedToolsIds.isEmpty()) {
                return SearchResult.empty();
            }
            // Changes the caller's query object in place by adding the id restriction to its
            // filter.
            query.getFilter().addSubQueries(mongoStyleQueryUtil.in("id", permittedToolsIds.toArray(new Long[0])));
        }

        return queryEngineService.executeQuery(Tool.class, query);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Map<String, Long> nameToIdMapping() {
        Collection<Long> permittedToolsIds;
        if (authorizationService.isAdmin()) {
            permittedToolsIds = repository.findAllIds();
        } else {
            permittedToolsIds = getPermittedToolsIds();
        }

        // An empty id collection skips the repository call and yields an empty map.
        List<Object[]> permittedNameToToolsIds = permittedToolsIds.isEmpty()
                ? Collections.emptyList()
                : repository.findIdAndNameByIds(permittedToolsIds);

        return permittedNameToToolsIds.stream()
                .collect(Collectors.toMap(
                        (Object[] o) -> (String)o[1],
                        (Object[] o) -> (Long)o[0]
                ));
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    @Measure(logLevel = Measure.LogLevel.INFO)
    public List<String> readNames() {
        // The names are the map's key set, so their order follows the map and is not sorted.
        return new ArrayList<>(nameToIdMapping().keySet());
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deleteVai(Vai vai) {
        Tool tool = repository.findByVais(vai);
        // Because stopOnNull is false, an admin with no tool for this Vai gets false and
        // continues. A non-admin in that case, or anyone who cannot manage the tool, gets an
        // exception before anything is audited or changed.
        boolean toolExists = verifyNotNullAndPermitted(tool, false);
        toolVersionService.logDeleteOrRemove(vai);
        if (toolExists) {
            // The whole tool is deleted only when this Vai is its last one and no native agent
            // still reports the tool's name. Otherwise just this Vai is detached from the tool.
            if (tool.getVais().size() == 1 && endpointNativeAgentService.countNativeAgentsWithName(tool.getName()) == 0) {
                if (isToolWithoutDependencies(tool)) {
                    delete(tool.getId());
                } else {
                    log.error("Tool {} is currently in use and cannot be removed", tool.getName());
                }
            } else {
                tool.removeVai(vai);
            }
        } else {
            // Reached only by admins, through the false return above. The Vai has no owning tool,
            // so it is deleted directly.
            log.warn("Tool does not exist for Vai: {}, deleting orphan Vai from DB", vai.getPath());
            vaiService.delete(vai.getId());
        }
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void delete(long id) {
        // Verifies existence and manage permission first, then notifies the authorization service
        // by name before the entity is removed.
        Tool tool = readByIdAndVerifyExistence(id);
        authorizationService.deleteTool(tool.getName());
        repository.delete(tool);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Tool readByIdAndVerifyExistence(Long id) {
        Tool result = repository.findById(id).orElse(null);
        verifyNotNullAndPermitted(result, true);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Tool readByName(String name) {
        return repository.findByName(name);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<Tool> readAll() {
        return repository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Tool> readByType(ToolType type) {
        boolean isAdmin = authorizationService.isAdmin();
        // Admins take the unfiltered repository queries, so the permitted ids are computed only
        // for non-admins.
        Collection<Long> permittedToolsIds = isAdmin ? null : getPermittedToolsIds();

        if (ToolType.UNMANAGED == type) {
            return isAdmin ? repository.readAllNative() : repository.readAllNative(permittedToolsIds);
        } else if (ToolType.MANAGED == type) {
            return isAdmin ? repository.readAllManaged() : repository.readAllManaged(permittedToolsIds);
        }
        // Any type other than the two handled above, including null, is rejected here.
        throw new IllegalArgumentException("The tool type: " + type + " is not a valid tool type");
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Tool readByNameAndVerifyExistence(String name) {
        Tool result = repository.findByName(name);
        verifyNotNullAndPermitted(result, true);
        return result;
    }

    /**
     * Checks only that the tool exists. No permission check is made, unlike
     * readByNameAndVerifyExistence.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public Tool readByNameAndVerifyExistenceNotSecured(String name) {
        Tool result = repository.findByName(name);
        if (result == null) {
            throw new EntityNotFoundException("Tool not exsits");
        }
        return result;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Tool createOrAdd(String fileName, InputStream inputStream) {
        DetachedVai detachedVai = vaiService.createDetached(fileName, inputStream);
        return createOrAddFrom(detachedVai);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Tool createOrAddWithoutFileExistenceValidation(String fileName, File file) {
        DetachedVai detachedVai = vaiService.createDetachedWithoutFileExistenceValidation(fileName, file);
        return createOrAddFrom(detachedVai);
    }

    /**
     * MANDATORY makes Spring fail the call when no transaction is already active, so the entity
     * change below is committed by the caller's transaction.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @PermitAll
    public List<Long> updateRulesPriorities(Long toolId, List<Long> previousOrder, List<Long> desiredOrder) {
        // The permission check runs before taking the lock, so a caller without rights never waits
        // on it.
        verifyCanChangePriorities();

        try {
            lock.lock();

            Tool tool = readByIdAndVerifyExistence(toolId);
            List<Long> existingOrder = tool.getRulesPriorities();

            // previousOrder is the order the caller last saw. If
            // collectionUtil.commonInTheSamerOrder rejects it against the stored order, another
            // update got in first and OptimisticLockException is thrown instead of overwriting it.
            if (!collectionUtil.commonInTheSamerOrder(previousOrder, existingOrder)) {
                throw new OptimisticLockException(message("tool.rules.priority.different"));
            }

            // There is no explicit save: the tool is managed in this transaction, so the new order
            // is written when the transaction flushes.
            tool.setRulesPriorities(desiredOrder);
            return desiredOrder;
        } finally {
            lock.unlock();
        }
    }

    @Transactional
    @PermitAll
    public void addNativeToolIfNotExists(String toolName, String serverDescription, MachineId machineId) {
        // Looks up by name first, so an existing tool is left untouched. A new native tool gets
        // only a name and creation time: no Vai and no icon.
        Tool tool = repository.findByName(toolName);
        if (tool == null) {
            tool = new Tool();
            tool.setName(toolName);
            tool.setCreatedOn(timeService.readCurrentTimeMs());

            repository.save(tool);
            // The log entry carries the reporting server's description and machine id along with
            // the tool name.
            logService.log(LogLevel.INFO, serverDescription, machineId, message("logs_ToolForNativeAgentCreated", toolName), null, null);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void removeNativeAgentToolIfNotUsedByOthers(String name) {
        Tool tool = repository.findByName(name);
        // Deletes only a native tool that no native agent still reports by this name. delete()
        // then re-checks manage permission and may throw.
        if (tool != null && tool.isNative() && endpointNativeAgentService.countNativeAgentsWithName(name) == 0) {
            delete(tool.getId());
        }
    }

    /**
     * A tool counts as free only when no compliance rule references its id and no agent package
     * uses its name. Packages are read unsecured, so ones outside the user's view still count.
     */
    private boolean isToolWithoutDependencies(Tool tool) {
        List<ComplianceRule> complianceRules = complianceRuleService.readByTool(tool.getId());
        List<AgentPackage> agentPackages = agentPackageService.readByAgentNameNotSecured(tool.getName());
        return complianceRules.isEmpty() && agentPackages.isEmpty();
    }

    private void verifyCanChangePriorities() {
        // Either permission is enough. The message names both so the user knows which one to
        // obtain.
        if (!authorizationService.hasPermission(EDIT_ALL_RULES) && !authorizationService.hasPermission(CREATE_EDIT_RULES)) {
            throw new AccessDeniedException(
                    message("compliance_rule_cannot_change_priority", "'" + CREATE_EDIT_RULES.getDisplayName() + "'", "'" + EDIT_ALL_RULES.getDisplayName() + "'")
            );
        }
    }

    private Tool createOrAddFrom(DetachedVai detachedVai) {
        Vai vai = detachedVai.getVai();
        // Audited before the Vai is attached, so logCreateOrAdd's lookup reflects the state prior
        // to this upload.
        toolVersionService.logCreateOrAdd(vai);

        // Tools are matched by the tool name carried in the Vai, not by file name.
        Tool tool = repository.findByName(vai.getToolName());
        if (tool == null) {
            tool = createAndAdd(detachedVai);
        } else {
            tool.addVai(vai);
            // An existing icon is kept. The uploaded icon only fills a missing one.
            if (tool.getIcon() == null) {
                tool.setIcon(detachedVai.getIcon());
            }
            // drop cached Tool entities so later reads see the added vai
            entityManager.getEntityManagerFactory().getCache().evict(Tool.class);
        }
        return tool;
    }

    private Tool createAndAdd(DetachedVai detachedVai) {
        // Name and icon come from the detached Vai, and creation time comes from timeService.
        Tool tool = new Tool();
        tool.addVai(detachedVai.getVai());
        tool.setName(detachedVai.getVai().getToolName());
        tool.setIcon(detachedVai.getIcon());
        tool.setCreatedOn(timeService.readCurrentTimeMs());

        repository.save(tool);
        return tool;
    }

    private Collection<Long> getPermittedToolsIds() {
        // Stays empty when the user has no tool names, which skips the repository query.
        Collection<Long> result = Collections.emptyList();
        AppUser loggedInUser = authorizationService.readLoggedInUser();

        Collection<String> directToolsNames = loggedInUser.getTools();
        Collection<String> inheritedToolsNames = loggedInUser.getGroups().stream()
                .map(LdapGroup::getTools)
                .flatMap(Collection::stream).distinct()
                .collect(Collectors.toList());

        // The set removes names granted both directly and by a group. For example, direct {a, b}
        // and groups {b, c} give {a, b, c}.
        Set<String> names = new HashSet<>(directToolsNames);
        names.addAll(inheritedToolsNames);

        if (!names.isEmpty()) {
            result = repository.findIdsByToolNameIn(names);
        }
        return result;
    }

    private boolean verifyNotNullAndPermitted(Tool tool, boolean stopOnNull) {
        // The only false case: a null tool, stopOnNull false, and an admin caller.
        if (tool == null && !stopOnNull && authorizationService.isAdmin()) {
            return false;
        }

        // True only for an existing tool the user can manage. A null tool in any other case, or an
        // existing tool the user cannot manage, falls through to the same exception.
        if (tool != null && authorizationService.canManageTools(tool.getName())) {
            return true;
        }

        throw new EntityNotFoundException(message("tool.not.permitted.or.exist"));
    }
}
