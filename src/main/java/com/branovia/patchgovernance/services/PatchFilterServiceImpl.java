/*
 * Stores and validates patch filters and decides, per filter, what the current user may do with
 * it. Create, update and validateAndUpdate all end in validateAndSave. validateAndSave test-runs
 * the filter's query through the query engine in a separate read-only transaction, rewrites the
 * filter's error list to match the outcome, and saves through saveUnconditionally. Update, delete
 * and validateAndUpdate first pass verifyCanManage, while read rejects only the NONE state.
 * Group-id lookups parse the stored JSON query text with Jackson instead of going through the
 * engine.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.repositories.PatchLimitationRepository;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.MapUtil;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import com.branovia.vmanage.server.service.UserDetailsWithApiKeyAsPasswordService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Patch filters: a named JSON query over the updates. A filter whose query the query engine can't
 * run carries the error and counts as invalid. Admins, the system user and the filter's creator
 * manage a filter; other users only view it.
 */
@Service
public class PatchFilterServiceImpl implements PatchFilterService {

    private static final Logger logger = LoggerFactory.getLogger(PatchFilterServiceImpl.class);

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private QueryEngineService queryEngineService;
    @Autowired
    private ObjectProvider<AuthorizationService> authorizationService;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    private PatchLimitationRepository patchLimitationRepository;
    /**
     * Built once when the transaction manager is injected, and validateAndSave needs it before any
     * create or update can run.
     */
    private TransactionTemplate validationTransaction;

    @Autowired
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        validationTransaction = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends the caller's transaction while the query is tried, so an engine
        // failure rolls back only this inner read-only one.
        validationTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        validationTransaction.setReadOnly(true);
    }

    @Override
    @Transactional
    public PatchFilter create(PatchFilter patchFilter) throws PermissionException {
        // Any authenticated application or API-key user may create; no ownership check applies
        // because the filter does not exist yet.
        AppUser user = loggedInUser();
        if (user == null) {
            throw new PermissionException("RBAC: no user may create the patch filter");
        }
        // Clearing the id makes saveUnconditionally persist a new row even when the caller sent
        // the id of an existing filter.
        patchFilter.setId(null);
        // Recording the current user as creator is what later gives that user CAN_MANAGE on the
        // filter.
        patchFilter.setCreatedBy(user).setModifiedBy(user);
        return validateAndSave(patchFilter, false);
    }

    @Override
    @Transactional
    public PatchFilter update(PatchFilter patchFilter) throws PermissionException {
        // Only name, description, query and modifier are copied from the argument onto the stored
        // entity; its other fields, such as errors or creator, are ignored.
        PatchFilter persisted = findExisting(patchFilter.getId());
        verifyCanManage(persisted, "update");
        // loggedInUser is non-null here, because verifyCanManage only passes when a user is
        // present.
        persisted.setName(patchFilter.getName())
                .setDescription(patchFilter.getDescription())
                .setFilters(patchFilter.getFilters())
                .setModifiedBy(loggedInUser());
        return validateAndSave(persisted, false);
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<PatchFilter> search(JsonQuery directQuery) {
        return queryEngineService.executeQuery(PatchFilter.class, directQuery);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Pair<String, List<Long>>> getFilterNameToGroupIds(List<Long> computerGroupIds) {
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // A set gives constant-time membership tests, and duplicate ids in the argument collapse.
        Set<Long> wanted = new HashSet<>(computerGroupIds);
        List<Pair<String, List<Long>>> result = new ArrayList<>();
        // Loads every filter ordered by name, so the pairs come out in name order. Example: wanted
        // {3, 7} and filter "A" whose query names 7, 9, 3 yields ("A", [7, 3]); filters matching
        // nothing are left out.
        for (PatchFilter filter : em.createQuery("select f from PatchFilter f order by f.name", PatchFilter.class).getResultList()) {
            List<Long> matched = new ArrayList<>();
            for (Long groupId : readGroupIds(filter.getFilters())) {
                if (wanted.contains(groupId)) {
                    matched.add(groupId);
                }
            }
            if (!matched.isEmpty()) {
                result.add(new Pair<>(filter.getName(), matched));
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public PatchFilter read(Long patchFilterId) throws PermissionException {
        // A null or unknown id returns null instead of throwing, unlike update and delete.
        PatchFilter filter = patchFilterId == null ? null : em.find(PatchFilter.class, patchFilterId);
        // Only NONE is rejected, and it arises only when no user is in the context; a CAN_VIEW
        // user may read.
        if (filter != null && resolveCanManageEntityState(filter) == CanManageEntity.NONE) {
            throw new PermissionException("RBAC: patch filter '" + filter.getName() + "' is forbidden to read");
        }
        return filter;
    }

    @Override
    @Transactional
    public void delete(PatchFilter patchFilter) throws PermissionException {
        // Only the id of the argument is used; the stored entity is reloaded and checked.
        delete(patchFilter.getId());
    }

    @Override
    @Transactional
    public void delete(Long id) throws PermissionException {
        PatchFilter filter = findExisting(id);
        verifyCanManage(filter, "delete");
        // Checks run in order: existence, permission, then references. Either kind of reference
        // aborts with IllegalStateException before anything is removed.
        if (filter.getAutoRPRules() != null && !filter.getAutoRPRules().isEmpty()) {
            throw new IllegalStateException("Patch filter '" + filter.getName() + "' is used by auto remediation plan rules");
        }
        if (!patchLimitationRepository.findAllByPatchFiltersIn(Collections.singletonList(filter)).isEmpty()) {
            throw new IllegalStateException("Patch filter '" + filter.getName() + "' is used by patch limitation rules");
        }
        em.remove(filter);
    }

    @Override
    @Transactional
    public PatchFilter validateAndUpdate(PatchFilter patchFilter, boolean skipFiltersCount) throws PermissionException {
        // Every field of the argument except its id is ignored; the stored query is revalidated as
        // it is.
        PatchFilter persisted = patchFilter.getId() == null ? null : em.find(PatchFilter.class, patchFilter.getId());
        if (persisted == null) {
            throw new IllegalArgumentException("Patch filter not found: " + patchFilter.getId());
        }
        verifyCanManage(persisted, "validate");
        return validateAndSave(persisted, skipFiltersCount);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<PatchFilter, Collection<PatchLimitationRule>> getPatchLimitationRules(Collection<PatchFilter> patchFilters) {
        Map<PatchFilter, Collection<PatchLimitationRule>> result = new LinkedHashMap<>();
        if (patchFilters == null || patchFilters.isEmpty()) {
            return result;
        }
        // Each input filter gets an entry in input order, even when no rule uses it.
        patchFilters.forEach(f -> result.put(f, new ArrayList<>()));
        for (PatchLimitationRule rule : patchLimitationRepository.findAllByPatchFiltersIn(patchFilters)) {
            for (PatchFilter filter : patchFilters) {
                // Filters are matched by id, so a detached copy of a filter still matches. The
                // contains check keeps a rule from being added twice if the repository lists it
                // more than once. Example: rule R naming filters 1 and 2 puts R under both.
                if (rule.getPatchFilters().stream().anyMatch(f -> Objects.equals(f.getId(), filter.getId()))
                        && !result.get(filter).contains(rule)) {
                    result.get(filter).add(rule);
                }
            }
        }
        return result;
    }

    @Override
    public CanManageEntity resolveCanManageEntityState(PatchFilter patchFilter) {
        AppUser user = loggedInUser();
        if (user == null) {
            return CanManageEntity.NONE;
        }
        // Admins and the system user manage every filter, whoever created it.
        if (isAdmin(user) || user.equals(systemUserService.readSystemUser())) {
            return CanManageEntity.CAN_MANAGE;
        }
        AppUser creator = patchFilter.getCreatedBy();
        // The creator is compared by id, so a separately loaded copy of the same user still counts
        // as the creator.
        if (creator != null && Objects.equals(creator.getId(), user.getId())) {
            return CanManageEntity.CAN_MANAGE;
        }
        return CanManageEntity.CAN_VIEW;
    }

    @Override
    @Transactional
    public PatchFilter saveUnconditionally(PatchFilter patchFilter) {
        // No validation or permission check happens here. A new filter is persisted and returned
        // as is, while an existing one is merged and the managed copy is returned, which callers
        // must use.
        if (patchFilter.getId() == null) {
            em.persist(patchFilter);
            return patchFilter;
        }
        return em.merge(patchFilter);
    }

    /**
     * Runs the filter's query against the updates (only building it when skipFiltersCount), replaces
     * the filter's errors with the outcome and stores the filter.
     */
    private PatchFilter validateAndSave(PatchFilter filter, boolean skipFiltersCount) {
        // A blank name throws before any query runs or any error changes.
        if (StringUtils.isBlank(filter.getName())) {
            throw new IllegalArgumentException("Patch filter name is empty");
        }
        List<String> problems = new ArrayList<>();
        String query = filter.getFilters();
        // A blank query is recorded as a problem instead of thrown, so the filter is still saved,
        // marked invalid.
        if (StringUtils.isBlank(query)) {
            problems.add("The filter has no query");
        } else {
            try {
                // Building the Filter sits inside the try, so malformed filter text also ends up
                // as a recorded problem.
                JsonQuery jsonQuery = new JsonQuery(new Filter(query));
                // its own transaction, so that a query the engine rejects leaves the caller's intact
                validationTransaction.executeWithoutResult(status -> {
                    // When skipFiltersCount is true the query is only built; otherwise counting it
                    // executes it against the database.
                    if (skipFiltersCount) {
                        queryEngineService.toTypedQuery(UpdatePatch.class, jsonQuery);
                    } else {
                        queryEngineService.getCountOfEntities(UpdatePatch.class, jsonQuery);
                    }
                });
            } catch (RuntimeException e) {
                logger.info("Patch filter '{}' is invalid: {}", filter.getName(), e.getMessage());
                // A null message falls back to the exception's simple class name, so every failure
                // leaves some error text.
                problems.add(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }
        // Errors are keyed by their text. Example: stored {A, B} and problems [B, C] keep B, add C
        // and remove A, so an unchanged error keeps its row.
        Map<String, PatchFilterError> kept = new LinkedHashMap<>();
        if (filter.getErrors() != null) {
            filter.getErrors().forEach(e -> kept.put(e.getError(), e));
        }
        Set<PatchFilterError> toRemove = new HashSet<>(kept.values());
        for (String problem : problems) {
            PatchFilterError existing = kept.get(problem);
            if (existing != null) {
                toRemove.remove(existing);
            } else {
                // The new error records the filter's name as it is at this save.
                filter.addError(new PatchFilterError().setFilterName(filter.getName()).setError(problem));
            }
        }
        toRemove.forEach(filter::removeError);
        return saveUnconditionally(filter);
    }

    private PatchFilter findExisting(Long id) {
        PatchFilter filter = id == null ? null : em.find(PatchFilter.class, id);
        if (filter == null) {
            throw new IllegalArgumentException("Patch filter not found: " + id);
        }
        return filter;
    }

    private void verifyCanManage(PatchFilter filter, String action) throws PermissionException {
        // Anything short of CAN_MANAGE is refused, including CAN_VIEW.
        if (resolveCanManageEntityState(filter) != CanManageEntity.CAN_MANAGE) {
            throw new PermissionException("RBAC: patch filter '" + filter.getName() + "' is forbidden to " + action);
        }
    }

    /** The user of the current request or job, or null when the context holds no application user. */
    private AppUser loggedInUser() {
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        // Both a direct application principal and an API-key principal count as a user; any other
        // principal, or none, yields null.
        if (current == null || !(current.getPrincipal() instanceof AppUser
                || current.getPrincipal() instanceof UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails)) {
            return null;
        }
        // The ObjectProvider resolves the authorization service on each call rather than at
        // injection.
        return authorizationService.getObject().readLoggedInUser();
    }

    private boolean isAdmin(AppUser user) {
        return authorizationService.getObject().isAdmin(user);
    }

    /** The computer group ids that the filter's query names under the group token. */
    @SuppressWarnings("unchecked")
    static Set<Long> readGroupIds(String query) {
        // Keeps ids in first-seen order and drops repeats.
        Set<Long> ids = new LinkedHashSet<>();
        if (StringUtils.isBlank(query)) {
            return ids;
        }
        Object tree;
        try {
            // Text that is not valid JSON yields an empty set, so such a filter matches no group
            // instead of failing the lookup.
            tree = new ObjectMapper().readValue(query, Object.class);
        } catch (Exception e) {
            return ids;
        }
        String key = UpdatePatchSearchDefinition.COMPUTER_GROUP_IDS;
        // Ids are gathered from every map that findMapsWithKey returns for the group key, wherever
        // it sits in the tree.
        for (Map<String, Object> map : MapUtil.findMapsWithKey(tree, key, new ArrayList<>())) {
            collectNumbers(map.get(key), ids);
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static void collectNumbers(Object value, Set<Long> ids) {
        // Decimals truncate, so 2.9 gives 2. Digit-only strings parse, so "12" gives 12, while
        // "-3" or "1.5" are skipped. Lists and map values are walked recursively, and booleans and
        // nulls are ignored.
        if (value instanceof Number) {
            ids.add(((Number) value).longValue());
        } else if (value instanceof String && StringUtils.isNumeric((String) value)) {
            ids.add(Long.valueOf((String) value));
        } else if (value instanceof Collection) {
            ((Collection<Object>) value).forEach(v -> collectNumbers(v, ids));
        } else if (value instanceof Map) {
            ((Map<String, Object>) value).values().forEach(v -> collectNumbers(v, ids));
        }
    }
}
