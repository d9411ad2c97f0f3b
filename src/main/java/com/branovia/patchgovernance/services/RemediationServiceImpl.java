/*
 * Implements the remediation-plan service over JPA: plans, cycles and update rows are read and
 * written through the EntityManager with JPQL, and changed state on managed entities reaches the
 * database at flush. Access comes from canManage, which compares the user's scope of saved filters
 * with the groups named by the plan's cycle steps; most user-facing reads and edits pass through
 * read and verifyCanViewOrManageRp first. Plan statuses are grouped by FINAL_STATUSES,
 * NEW_STATUSES, PENDING_STATUSES and IN_PROGRESS_STATUSES, and most changes publish a
 * RemediationPlanChangeEvent. Compliance figures are built from the ComputerUpdateStatus rows of
 * the computers in the plan's groups, each mapped through effectiveStatus. Methods are
 * transactional by default, readers are read-only, and four collaborators are injected lazily.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.ScopeJsonQueryUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.EventType;
import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.dtos.ChangesDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActionDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.UpdateSetDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanNotification;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.compliance.RemediationPlansStateCount;
import com.branovia.patchgovernance.events.RemediationPlanChangeEvent;
import com.branovia.patchgovernance.events.RemediationPlanUpdateStatusChangeEvent;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.UserDetailsWithApiKeyAsPasswordService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remediation plans: their update sets, group/workflow matrix (the plan's remediation cycle),
 * status changes, permissions and the counters read from the computers' update statuses.
 */
@Service
@Transactional
public class RemediationServiceImpl implements RemediationService {

    /**
     * Used for plain log lines in logRPCreated and mail; audit entries go through logService
     * instead.
     */
    private static final Logger log = LoggerFactory.getLogger(RemediationServiceImpl.class);

    /** A plan in one of these states no longer runs: it is done with, whatever its archive flag. */
    static final Set<RemediationPlanStatus> FINAL_STATUSES = Collections.unmodifiableSet(EnumSet.of(
            RemediationPlanStatus.COMPLETED, RemediationPlanStatus.CANCELLED,
            RemediationPlanStatus.AUTO_CANCELLED, RemediationPlanStatus.REJECTED));

    /**
     * Plans not yet activated. activatePlan accepts only these; deletion without force allows
     * them; changePlanStatusExternally cancels them at once;
     * syncUpdateApprovalStatusCrossRemediationPlans rewrites approvals only in plans in these
     * states.
     */
    private static final Set<RemediationPlanStatus> NEW_STATUSES = EnumSet.of(
            RemediationPlanStatus.NEW, RemediationPlanStatus.PENDING_CONFIGURATION);

    /**
     * Activated plans that are not yet running; only countStates reads this set, to fill the
     * pending counter.
     */
    private static final Set<RemediationPlanStatus> PENDING_STATUSES = EnumSet.of(
            RemediationPlanStatus.PENDING, RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL,
            RemediationPlanStatus.ITSM_APPROVED, RemediationPlanStatus.PENDING_MANUAL_APPROVAL,
            RemediationPlanStatus.WAITING_FOR_EXECUTION, RemediationPlanStatus.WSUS_SYNC_SKIPPED);

    /**
     * Running plans, including the WSUS sync phases and the two pending-cancel states whose
     * activities are still open; countStates counts them as in progress.
     */
    private static final Set<RemediationPlanStatus> IN_PROGRESS_STATUSES = EnumSet.of(
            RemediationPlanStatus.WSUS_SYNC, RemediationPlanStatus.WSUS_SYNC_SUCCEEDED,
            RemediationPlanStatus.WSUS_SYNC_FAILED, RemediationPlanStatus.IN_PROGRESS,
            RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);

    /**
     * Statuses counted as installed; a superseding update that is installed counts as this update
     * installed. effectiveStatus never turns these into FAILED, even when a failure reason is
     * present.
     */
    private static final Set<EndpointUpdateStatus> INSTALLED = EnumSet.of(
            EndpointUpdateStatus.INSTALLED, EndpointUpdateStatus.SUPERSEDING_INSTALLED);

    /**
     * Statuses counted as not installed. NOT_APPROVED is included, so an update blocked by
     * approval keeps notInstalledCount above zero and stops processRPUpdateStatusEvent from
     * completing the plan.
     */
    private static final Set<EndpointUpdateStatus> MISSING = EnumSet.of(
            EndpointUpdateStatus.MISSING, EndpointUpdateStatus.VP_MISSING, EndpointUpdateStatus.NOT_APPROVED);

    /**
     * Persistence context of the surrounding transaction; entities found through it are managed,
     * so setter calls on them are written at flush without an explicit save.
     */
    @PersistenceContext
    private EntityManager em;
    /**
     * Supplies the logged-in user and the admin and system-user checks used by canManage and
     * currentUser.
     */
    @Autowired
    private AuthorizationService authorizationService;
    /**
     * Supplies the user's scope (all servers, or a set of saved filter ids) that canManage
     * compares with the plan's groups.
     */
    @Autowired
    private ScopeJsonQueryUtil scopeJsonQueryUtil;
    /**
     * Runs JsonQuery searches over RemediationPlan and RemediationPlanUpdateStatus for plansOf and
     * searchRPUpdateStatus.
     */
    @Autowired
    private QueryEngineService queryEngine;
    /**
     * Publishes plan change events synchronously in the caller's thread unless listeners are
     * configured otherwise.
     */
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private LogService logService;
    /**
     * Spring resolves lazy beans on first use; only mail calls this one.
     */
    @Autowired
    @Lazy
    private BranoviaMailService mailService;
    /**
     * Lazily injected; asked whether ITSM approval is on (activatePlan) and told of a plan's
     * deletion before its rows go.
     */
    @Autowired
    @Lazy
    private RemediationPlanExecutionService executionService;
    /**
     * Lazily injected; patchesOf uses its id search to turn an updates query into UpdatePatch
     * rows.
     */
    @Autowired
    @Lazy
    private UpdatesService updatesService;
    /**
     * Lazily injected; only createRemediationPlanFromDataQueries uses it, to run the computers
     * query.
     */
    @Autowired
    @Lazy
    private PgComputerService pgComputerService;

    // ---------------------------------------------------------------- used by the jobs

    @Override
    @Transactional(readOnly = true)
    public boolean checkIfWorkflowUsedByActiveRemediationPlan(final WorkFlow wf) {
        // True when at least one plan with a step on this workflow is neither archived nor final;
        // the list built for display is reused as the test.
        return !readActiveRemediationPlansIdsByWorkflow(wf).isEmpty();
    }

    /**
     * Plans that use the workflow in any cycle step are kept when active and reduced to id and
     * name, in plan id order.
     */
    @Override
    @Transactional(readOnly = true)
    public List<UsedByRemediationPlanDto> readActiveRemediationPlansIdsByWorkflow(final WorkFlow wf) {
        return plansByWorkflow(wf).stream().filter(RemediationServiceImpl::isActive)
                .map(rp -> new UsedByRemediationPlanDto().setId(rp.getId()).setName(rp.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Holds the same plans as readActiveRemediationPlansIdsByWorkflow, filtered the opposite way:
     * archived plans, plans in a final status, and plans whose status is null, because isActive
     * rejects a null status.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> readNotActiveRemediationPlanByWorkflow(final WorkFlow wf) throws PermissionException {
        return plansByWorkflow(wf).stream().filter(rp -> !isActive(rp)).collect(Collectors.toList());
    }

    /**
     * Each plan with at least one cycle step on the workflow appears once; distinct removes
     * repeats caused by several steps on the same workflow. A null workflow, or one without an id,
     * yields an empty immutable list without a query.
     */
    private List<RemediationPlan> plansByWorkflow(WorkFlow wf) {
        if (wf == null || wf.getId() == null) {
            return Collections.emptyList();
        }
        return em.createQuery("select distinct rp from RemediationPlan rp join rp.remediationCycle c join c.steps s "
                        + "where s.workFlow.id = :wfId order by rp.id", RemediationPlan.class)
                .setParameter("wfId", wf.getId()).getResultList();
    }

    /** Active: not archived and not in a final state. */
    static boolean isActive(RemediationPlan rp) {
        // A null status also makes a plan inactive, so such a plan never blocks a workflow or a
        // group. Example: not archived and IN_PROGRESS gives true; archived and IN_PROGRESS gives
        // false; COMPLETED gives false.
        return !rp.isArchived() && rp.getStatus() != null && !FINAL_STATUSES.contains(rp.getStatus());
    }

    /**
     * Yields one pair per matching step of an active plan, shaped as ((plan id, plan name), group
     * id). A plan with steps on two requested groups yields two pairs, and two steps on the same
     * group repeat a pair. Null or empty input returns an empty mutable list without a query.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Pair<Pair<Long, String>, Long>> getActivePlanIdsToComputerGroupIds(List<Long> computerGroupIds) {
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The join yields one row per matching step, not per plan; archive flag and status are
        // tested afterwards in memory by isActive.
        List<Object[]> rows = em.createQuery("select rp, s.group.id from RemediationPlan rp join rp.remediationCycle c "
                        + "join c.steps s where s.group.id in :groupIds order by rp.id", Object[].class)
                .setParameter("groupIds", computerGroupIds).getResultList();
        List<Pair<Pair<Long, String>, Long>> res = new ArrayList<>();
        for (Object[] row : rows) {
            RemediationPlan rp = (RemediationPlan) row[0];
            if (isActive(rp)) {
                res.add(Pair.of(Pair.of(rp.getId(), rp.getName()), (Long) row[1]));
            }
        }
        return res;
    }

    /**
     * Same as read: IllegalArgumentException when the plan is missing, PermissionException when
     * the session user may not view it.
     */
    @Override
    @Transactional(readOnly = true)
    public RemediationPlan getRemediationPlanById(final Long id) throws PermissionException {
        return read(id);
    }

    @Override
    @Transactional(readOnly = true)
    public RemediationPlan read(Long remediationPlanId) throws PermissionException {
        // A null id is handled like an unknown one, so callers get the same
        // IllegalArgumentException instead of handing null to em.find.
        RemediationPlan rp = remediationPlanId == null ? null : em.find(RemediationPlan.class, remediationPlanId);
        if (rp == null) {
            throw new IllegalArgumentException("Remediation plan with id '" + remediationPlanId + "' does not exist");
        }
        // Checks only view rights; editing callers check manage afterwards, so the permission is
        // evaluated twice for them.
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), false);
        return rp;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(final Long id) throws PermissionException {
        return getRemediationPlanUpdates(id, null);
    }

    /**
     * read is called only for its existence and view checks; its result is dropped and the rows
     * are queried separately.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(final Long id, final ApprovalStatus updateApprovalStatus)
            throws PermissionException {
        read(id);
        return planUpdates(id, updateApprovalStatus);
    }

    private List<RemediationPlanUpdateStatus> planUpdates(Long planId, ApprovalStatus approvalStatus) {
        // The approval clause and its parameter are added under the same null test, because
        // binding a parameter that the query text lacks would fail. The fetch join loads each
        // row's update patch with it, and rows come in id order.
        String q = "select s from RemediationPlanUpdateStatus s join fetch s.updatePatch where s.remediationPlan.id = :id"
                + (approvalStatus == null ? "" : " and s.approvalStatus = :approval") + " order by s.id";
        javax.persistence.TypedQuery<RemediationPlanUpdateStatus> query =
                em.createQuery(q, RemediationPlanUpdateStatus.class).setParameter("id", planId);
        if (approvalStatus != null) {
            query.setParameter("approval", approvalStatus);
        }
        return query.getResultList();
    }

    /**
     * Viewing needs CAN_VIEW or CAN_MANAGE; managing needs CAN_MANAGE. value only labels the
     * message, and the plan id is shown when it is empty. A null appUser always passes, because
     * canManage returns CAN_MANAGE for null.
     */
    @Override
    public void verifyCanViewOrManageRp(final RemediationPlan rp, final String value, final AppUser appUser, final boolean manage)
            throws PermissionException {
        CanManageEntity can = canManage(rp, appUser);
        if (can == CanManageEntity.NONE || (manage && can != CanManageEntity.CAN_MANAGE)) {
            throw new PermissionException("RBAC: remediation plan '" + (StringUtils.isEmpty(value) ? rp.getId() : value)
                    + "' is forbidden to " + (manage ? "manage" : "view"));
        }
    }

    /**
     * The session's user; null when the call runs outside a user's session (a schedule, an event
     * handler), which acts as the system.
     */
    private AppUser currentUser() {
        // checked before asking, so that no failed (transactional) lookup marks the caller's transaction
        org.springframework.security.core.Authentication current =
                org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
        // Only an AppUser or an API-key principal counts as a session user; no authentication, or
        // any other principal type, yields null.
        if (current == null || !(current.getPrincipal() instanceof AppUser
                || current.getPrincipal() instanceof UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails)) {
            return null;
        }
        return authorizationService.readLoggedInUser();
    }

    /**
     * Admins, the system and the creator manage a plan; anyone else manages it when every group of
     * the plan is in the smart groups of their scope, and views it when some of them are (or when the
     * plan has no group yet, or the user's scope is all servers).
     */
    CanManageEntity canManage(RemediationPlan rp, AppUser user) {
        // && binds tighter than ||, so the third test reads (the user is the session user and the
        // session is the system user). A null user returns CAN_MANAGE before any lookup.
        if (user == null || authorizationService.isAdmin(user) || user.equals(currentUser()) && authorizationService.isSystemUser()) {
            return CanManageEntity.CAN_MANAGE;
        }
        // The creator is matched by id, so a creator instance loaded elsewhere, or a proxy of it,
        // still matches.
        if (rp.getCreatedBy() != null && Objects.equals(rp.getCreatedBy().getId(), user.getId())) {
            return CanManageEntity.CAN_MANAGE;
        }
        // Only groups that carry a saved filter take part; a group without one cannot be compared
        // with the scope and is left out of both tests below.
        Set<Long> groupFilterIds = getRemediationPlanComputerGroups(rp).stream()
                .filter(g -> g.getSavedFilter() != null).map(g -> g.getSavedFilter().getId()).collect(Collectors.toSet());
        // The scope is computed for the given user, which need not be the session user.
        com.branovia.core.filters.entities.ScopeBo scope = scopeJsonQueryUtil.scope(JsonQuery.all(), user, false);
        // All-servers scope is tested before the group sets, so it grants CAN_MANAGE even for a
        // plan without groups.
        if (scope.isAllServers()) {
            return CanManageEntity.CAN_MANAGE;
        }
        Set<Long> scopeIds = scope.getSavedFilterIds() == null ? Collections.emptySet() : scope.getSavedFilterIds();
        // A plan with no filter-bearing groups is view-only for everyone not matched above.
        // Example: group filter ids {3, 5} with scope {3, 5, 8} give CAN_MANAGE; scope {5} gives
        // CAN_VIEW; scope {8} gives NONE.
        if (groupFilterIds.isEmpty()) {
            return CanManageEntity.CAN_VIEW;
        }
        if (scopeIds.containsAll(groupFilterIds)) {
            return CanManageEntity.CAN_MANAGE;
        }
        return groupFilterIds.stream().anyMatch(scopeIds::contains) ? CanManageEntity.CAN_VIEW : CanManageEntity.NONE;
    }

    /**
     * Each supplier is called once, the user before the plans. Plans are skipped silently when
     * archived (if filterOutArchived), cancelled or auto-cancelled but not rejected (if
     * filterOutCancelled), or invisible. A visible plan that cannot be managed either throws
     * IllegalStateException, when excpetionIfManageViolation is set, or reaches the consumer with
     * CAN_VIEW. Order follows the supplier.
     */
    @Override
    public void checkCanViewOrManageRps(final BiConsumer<RemediationPlan, CanManageEntity> consumer,
                                        final Supplier<Collection<RemediationPlan>> rps,
                                        final boolean excpetionIfManageViolation, final Supplier<AppUser> user,
                                        final boolean filterOutArchived, final boolean filterOutCancelled) {
        AppUser appUser = user.get();
        for (RemediationPlan rp : rps.get()) {
            if (filterOutArchived && rp.isArchived()) {
                continue;
            }
            if (filterOutCancelled && (rp.getStatus() == RemediationPlanStatus.CANCELLED
                    || rp.getStatus() == RemediationPlanStatus.AUTO_CANCELLED)) {
                continue;
            }
            CanManageEntity can = canManage(rp, appUser);
            if (can == CanManageEntity.NONE) {
                continue;
            }
            if (excpetionIfManageViolation && can != CanManageEntity.CAN_MANAGE) {
                throw new IllegalStateException("RBAC: remediation plan '" + rp.getName() + "' is forbidden to manage");
            }
            consumer.accept(rp, can);
        }
    }

    // ---------------------------------------------------------------- create / read / update

    @Override
    public RemediationPlan createRemediationPlan(RemediationPlan remediationPlan) throws PermissionException {
        // Null data and a blank name are rejected before any database access; the name check that
        // follows is case-insensitive against all plans.
        if (remediationPlan == null) {
            throw new IllegalArgumentException("The remediation plan data is null");
        }
        if (StringUtils.isBlank(remediationPlan.getName())) {
            throw new IllegalArgumentException("Remediation plan name cannot be empty");
        }
        checkNameIsFree(remediationPlan.getName(), null);
        AppUser user = currentUser();
        Date now = new Date();
        // Clearing the id makes persist insert a new row even when the caller passes an object
        // that carries an existing plan's id.
        remediationPlan.setId(null);
        // Creator and modifier are the session user, or null when the call runs without one.
        remediationPlan.setCreatedBy(user).setCreationTime(now).setModifiedBy(user).setModificationTime(now);
        if (remediationPlan.getCreationType() == null) {
            remediationPlan.setCreationType(RemediationPlanType.MANUAL);
        }
        if (remediationPlan.getNotification() == null) {
            remediationPlan.setNotification(new RemediationPlanNotification());
        }
        // A status set by the caller is kept. Otherwise the configuration test decides, and it is
        // false for a plan without an id, so a plan created here without a status starts as
        // PENDING_CONFIGURATION.
        if (remediationPlan.getStatus() == null) {
            remediationPlan.setStatus(isRpFullyConfigured(remediationPlan) ? RemediationPlanStatus.NEW
                    : RemediationPlanStatus.PENDING_CONFIGURATION);
        }
        em.persist(remediationPlan);
        // The ADD event is published after persist, so listeners receive the managed instance.
        publish(remediationPlan, EventType.ADD);
        return remediationPlan;
    }

    /**
     * Names are compared in lower case, so 'Patch A' collides with 'patch a'. ownId lets an edited
     * plan keep its own name, and with ownId null any match fails. Example: matches [7] pass for
     * ownId 7 and throw for ownId 9.
     */
    private void checkNameIsFree(String name, Long ownId) {
        List<Long> ids = em.createQuery("select rp.id from RemediationPlan rp where lower(rp.name) = lower(:name)", Long.class)
                .setParameter("name", name).getResultList();
        if (ids.stream().anyMatch(id -> !id.equals(ownId))) {
            throw new IllegalArgumentException("Remediation plan with name '" + name + "' already exists");
        }
    }

    private void publish(RemediationPlan rp, EventType type) {
        // Carries the plan and the change type only; changeUpdateSet builds its own event with the
        // update list instead.
        publisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(rp).setType(type));
    }

    /**
     * The mapping is a JSON object from computer id (or name) to the advisories (update uids or
     * titles) to install on it. Every named update that exists goes into the plan's update set; the
     * computers' groups form the plan's matrix.
     */
    @Override
    public RemediationPlan createRemediationPlanBasedOnComputerToAdvisoryMapping(List<PgComputer> computers,
                                                                                 String computerToAdvisoryMapping)
            throws PermissionException {
        Map<String, List<String>> mapping;
        try {
            // The JSON must be an object whose values are arrays of strings. Any IOException from
            // Jackson, whether malformed text or a value of another shape, becomes an
            // IllegalArgumentException carrying the parser's message.
            mapping = new ObjectMapper().readValue(computerToAdvisoryMapping, new TypeReference<Map<String, List<String>>>() {});
        } catch (IOException e) {
            throw new IllegalArgumentException("Computer to advisory mapping is not valid JSON: " + e.getMessage(), e);
        }
        Set<String> advisories = new LinkedHashSet<>();
        Set<ComputerGroup> groups = new LinkedHashSet<>();
        for (PgComputer c : computers) {
            // The id key wins, and the endpoint name is looked up only when the id key is absent.
            // Example: key "12" matches computer 12; computer 13 named srv1 with no "13" key
            // matches key "srv1".
            List<String> adv = mapping.getOrDefault(String.valueOf(c.getId()), mapping.get(c.getEndpointName()));
            // A computer without an entry adds neither advisories nor groups, so only mapped
            // computers' groups enter the matrix.
            if (adv != null) {
                advisories.addAll(adv);
                groups.addAll(c.getGroups());
            }
        }
        // Each advisory string may match an update uid or an update title. With no advisories no
        // query runs, and the plan gets no updates.
        List<UpdatePatch> patches = advisories.isEmpty() ? Collections.emptyList()
                : em.createQuery("select u from UpdatePatch u where u.updateUid in :adv or u.title in :adv", UpdatePatch.class)
                        .setParameter("adv", advisories).getResultList();
        // The name ends with the current time in milliseconds, and checkNameIsFree then requires
        // that name to be unused.
        RemediationPlan rp = new RemediationPlan().setName("Advisories plan " + System.currentTimeMillis())
                .setCreationType(RemediationPlanType.CSV_IMPORT_BASED);
        // The plan is persisted first, so that steps and update rows can reference it. Steps are
        // then added with a null workflow, because no workflows are passed, which keeps the plan
        // PENDING_CONFIGURATION.
        rp = createRemediationPlan(rp);
        fillRemediationPlanMatrix(rp, groups, patches, Collections.emptyList(), null);
        return rp;
    }

    @Override
    public RemediationPlan createRemediationPlanFromDataQueries(String name, String description, String computersQuery,
                                                                String updatesQuery) throws IOException, PermissionException {
        // The limit Integer.MAX_VALUE fetches every matching computer in one page; the Filter gets
        // no extra arguments.
        List<PgComputer> computers = pgComputerService.searchComputers(
                new JsonQuery(new Filter(computersQuery, new String[]{})).setLimit(Integer.MAX_VALUE), true).getResults();
        List<UpdatePatch> patches;
        // Only the updates search's BranoviaException is turned into IllegalArgumentException; its
        // JsonProcessingException and the computers query's IOException propagate as declared.
        try {
            patches = patchesOf(updatesQuery);
        } catch (BranoviaException e) {
            throw new IllegalArgumentException("Updates query is not valid: " + e.getMessage(), e);
        }
        Set<ComputerGroup> groups = new LinkedHashSet<>();
        computers.forEach(c -> groups.addAll(c.getGroups()));
        // Name validation and the uniqueness check run here, after both queries have run.
        RemediationPlan rp = createRemediationPlan(new RemediationPlan().setName(name).setDescription(description)
                .setCreationType(RemediationPlanType.MANUAL));
        fillRemediationPlanMatrix(rp, groups, patches, Collections.emptyList(), null);
        return rp;
    }

    @Override
    public RemediationPlan duplicate(Long remediationPlanId, boolean includeUpdates) throws PermissionException {
        // The source only needs to be viewable, not manageable.
        RemediationPlan src = read(remediationPlanId);
        String name = src.getName() + " (copy)";
        // Tries 'X (copy)', then 'X (copy 2)', 'X (copy 3)' and so on, until no plan has exactly
        // that name; this test is case-sensitive, unlike checkNameIsFree inside
        // createRemediationPlan.
        for (int i = 2; !em.createQuery("select rp.id from RemediationPlan rp where rp.name = :n", Long.class)
                .setParameter("n", name).getResultList().isEmpty(); i++) {
            name = src.getName() + " (copy " + i + ")";
        }
        // Status, SLA start, notification settings, archive flag and auto rule are not copied; the
        // copy is always MANUAL and receives a fresh default notification from
        // createRemediationPlan.
        RemediationPlan copy = new RemediationPlan().setName(name).setDescription(src.getDescription())
                .setEmergencyPlan(src.isEmergencyPlan()).setCreationType(RemediationPlanType.MANUAL)
                .setItsmTemplateSysId(src.getItsmTemplateSysId()).setSlaEndDate(src.getSlaEndDate());
        copy = createRemediationPlan(copy);
        RemediationCycle cycle = src.getRemediationCycle();
        if (cycle != null) {
            // The cycle is rebuilt step by step instead of being shared, so matrix edits or
            // cleanupRemediationCycle on one plan leave the other's steps alone. Each step keeps
            // action, order number, group, workflow and maintenance window.
            RemediationCycle newCycle = new RemediationCycle();
            List<CycleStep> steps = new ArrayList<>();
            for (CycleStep s : cycle.getSteps()) {
                steps.add(new CycleStep().setAction(s.getAction()).setOrderNumber(s.getOrderNumber()).setGroup(s.getGroup())
                        .setWorkFlow(s.getWorkFlow()).setMaintenanceWindow(s.getMaintenanceWindow()).setCycle(newCycle));
            }
            newCycle.setSteps(steps);
            em.persist(newCycle);
            copy.setRemediationCycle(newCycle);
        }
        if (includeUpdates) {
            // Only the patch and its approval status are copied; counters and the previous
            // approval status are not.
            for (RemediationPlanUpdateStatus s : planUpdates(src.getId(), null)) {
                em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(copy).setUpdatePatch(s.getUpdatePatch())
                        .setApprovalStatus(s.getApprovalStatus()));
            }
        }
        // Recomputed now that the steps and update rows exist; the creation step had set
        // PENDING_CONFIGURATION because the copy had no id yet.
        copy.setStatus(isRpFullyConfigured(copy) ? RemediationPlanStatus.NEW : RemediationPlanStatus.PENDING_CONFIGURATION);
        return copy;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> readAll() {
        List<RemediationPlan> res = new ArrayList<>();
        // Collects every plan the session user can view or manage, archived and cancelled ones
        // included, in id order. The manage-violation flag is off, so view-only plans are returned
        // rather than raising.
        checkCanViewOrManageRps((rp, can) -> res.add(rp), this::allPlans, false,
                this::currentUser, false, false);
        return res;
    }

    private List<RemediationPlan> allPlans() {
        return em.createQuery("select rp from RemediationPlan rp order by rp.id", RemediationPlan.class).getResultList();
    }

    /** First: the active plans; second: the archived ones. */
    @Override
    @Transactional(readOnly = true)
    public Pair<List<RemediationPlan>, List<RemediationPlan>> readAllPartitioned() {
        // partitioningBy always yields both keys, so neither list is null even when empty; key
        // false holds the plans that are not archived.
        Map<Boolean, List<RemediationPlan>> parts = readAll().stream().collect(Collectors.partitioningBy(RemediationPlan::isArchived));
        return Pair.of(parts.get(false), parts.get(true));
    }

    @Override
    @Transactional(readOnly = true)
    public Pair<RemediationPlan, CanManageEntity> readRpWithCanManage(Long remediationPlanId) {
        // Unlike read, a missing plan gives (null, NONE) instead of an exception, and so does a
        // plan the user cannot see. A view-only plan is returned with CAN_VIEW.
        RemediationPlan rp = em.find(RemediationPlan.class, remediationPlanId);
        if (rp == null) {
            return Pair.of(null, CanManageEntity.NONE);
        }
        CanManageEntity can = canManage(rp, currentUser());
        return Pair.of(can == CanManageEntity.NONE ? null : rp, can);
    }

    @Override
    public RemediationPlan updateRemediationPlan(Long id, RemediationPlan remediationPlan) throws PermissionException {
        // read checks view rights and the next call checks manage rights; plans in a final status
        // cannot be edited.
        RemediationPlan rp = read(id);
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), true);
        if (FINAL_STATUSES.contains(rp.getStatus())) {
            throw new IllegalStateException("Remediation plan '" + rp.getName() + "' is " + rp.getStatus().getPrettyName()
                    + " and cannot be edited");
        }
        if (StringUtils.isBlank(remediationPlan.getName())) {
            throw new IllegalArgumentException("Remediation plan name cannot be empty");
        }
        // Passing id lets the plan keep its current name under the case-insensitive check.
        checkNameIsFree(remediationPlan.getName(), id);
        // Every scalar field is overwritten from the argument, so a null description, SLA date or
        // template id there clears the stored value. Notification and cycle are replaced only when
        // given.
        rp.setName(remediationPlan.getName()).setDescription(remediationPlan.getDescription())
                .setEmergencyPlan(remediationPlan.isEmergencyPlan()).setSlaStartDate(remediationPlan.getSlaStartDate())
                .setSlaEndDate(remediationPlan.getSlaEndDate()).setItsmTemplateSysId(remediationPlan.getItsmTemplateSysId())
                .setModifiedBy(currentUser()).setModificationTime(new Date());
        if (remediationPlan.getNotification() != null) {
            rp.setNotification(remediationPlan.getNotification());
        }
        if (remediationPlan.getRemediationCycle() != null) {
            // A cycle without an id is persisted as new, with its steps linked back to it; a cycle
            // with an id is merged, so the caller's state replaces the stored one.
            rp.setRemediationCycle(remediationPlan.getRemediationCycle().getId() == null
                    ? persistCycle(remediationPlan.getRemediationCycle()) : em.merge(remediationPlan.getRemediationCycle()));
        }
        // The new cycle may add or remove configuration, which moves the plan between NEW and
        // PENDING_CONFIGURATION only.
        refreshConfigurationStatus(rp);
        publish(rp, EventType.CHANGE);
        return rp;
    }

    private RemediationCycle persistCycle(RemediationCycle cycle) {
        // Each step's back-reference is set to the cycle before the cycle is persisted.
        cycle.getSteps().forEach(s -> s.setCycle(cycle));
        em.persist(cycle);
        return cycle;
    }

    /** Moves a plan between "Missing Configuration" and "Activation Required" as its configuration changes. */
    private void refreshConfigurationStatus(RemediationPlan rp) {
        // Only these two statuses move; an activated or final plan keeps its status whatever its
        // configuration. Example: PENDING_CONFIGURATION that gains a group-and-workflow step and
        // an approved update becomes NEW; NEW that loses its last approved update returns to
        // PENDING_CONFIGURATION.
        if (rp.getStatus() == RemediationPlanStatus.PENDING_CONFIGURATION && isRpFullyConfigured(rp)) {
            rp.setStatus(RemediationPlanStatus.NEW);
        } else if (rp.getStatus() == RemediationPlanStatus.NEW && !isRpFullyConfigured(rp)) {
            rp.setStatus(RemediationPlanStatus.PENDING_CONFIGURATION);
        }
    }

    @Override
    public RemediationPlan saveUnconditionally(RemediationPlan remediationPlan) throws PermissionException {
        // No permission, status or name check: the plan is persisted or merged exactly as given.
        return managed(remediationPlan);
    }

    /**
     * The managed copy of a plan: a new plan is persisted, a detached one merged; a detached plan
     * that never loaded its sequence links keeps the stored ones (they are orphan-removed).
     */
    private RemediationPlan managed(RemediationPlan remediationPlan) {
        // A plan without an id is inserted, and the same instance becomes managed.
        if (remediationPlan.getId() == null) {
            em.persist(remediationPlan);
            return remediationPlan;
        }
        // An instance that is already managed is tracked as it is, so nothing is merged.
        if (em.contains(remediationPlan)) {
            return remediationPlan;
        }
        // Loading the stored plan makes an unknown id fail here rather than in merge, and supplies
        // the stored sequence links for the step below.
        RemediationPlan stored = em.find(RemediationPlan.class, remediationPlan.getId());
        if (stored == null) {
            throw new IllegalArgumentException("Remediation plan with id '" + remediationPlan.getId() + "' does not exist");
        }
        // A null or never-loaded collection is replaced by the stored one, so the merge does not
        // overwrite the stored links with an empty or unreadable state.
        if (remediationPlan.getSequenceRemediationPlans() == null
                || !org.hibernate.Hibernate.isInitialized(remediationPlan.getSequenceRemediationPlans())) {
            remediationPlan.setSequenceRemediationPlans(stored.getSequenceRemediationPlans());
        }
        return em.merge(remediationPlan);
    }

    /**
     * Applies the changes in order: ADD puts the updates the filter selects into the plan (with the
     * change's approval status, install by default), CHANGE sets the approval status of the plan's
     * updates the filter selects, REMOVE takes them out of the plan.
     */
    @Override
    public List<RemediationPlanUpdateStatus> changeUpdateSet(Long remediationPlanId, UpdateSetDto updateSetDto)
            throws PermissionException, BranoviaException, JsonProcessingException {
        // The plan must be viewable (read) and manageable (next call), and not in a final status.
        RemediationPlan rp = read(remediationPlanId);
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), true);
        if (FINAL_STATUSES.contains(rp.getStatus())) {
            throw new BranoviaException("Updates of remediation plan '" + rp.getName() + "' cannot be changed in status "
                    + rp.getStatus().getPrettyName());
        }
        // The current set is keyed by update id and kept in step as changes apply, so a later
        // change in the same request sees earlier adds and removes. Example: ADD of update 5
        // followed by REMOVE of update 5 leaves it out, and changed lists that row twice.
        Map<Long, RemediationPlanUpdateStatus> current = new LinkedHashMap<>();
        planUpdates(rp.getId(), null).forEach(s -> current.put(s.getUpdatePatch().getId(), s));
        List<RemediationPlanUpdateStatus> changed = new ArrayList<>();
        for (ChangesDto change : updateSetDto.getChanges() == null ? Collections.<ChangesDto>emptyList() : updateSetDto.getChanges()) {
            if (change.getAction() == null) {
                throw new BranoviaException("Update set change without action: " + change);
            }
            // A change without a filter is searched with the text '{}'.
            List<UpdatePatch> selected = patchesOf(change.getFilter() == null ? "{}" : change.getFilter());
            // Defaults to APPROVED_INSTALL when the change carries no approval status; REMOVE
            // computes it but never uses it.
            ApprovalStatus approval = change.getChange() == null || change.getChange().getApprovalStatus() == null
                    ? ApprovalStatus.APPROVED_INSTALL : change.getChange().getApprovalStatus();
            for (UpdatePatch up : selected) {
                RemediationPlanUpdateStatus st = current.get(up.getId());
                switch (change.getAction()) {
                    // Only updates not yet in the plan are added; an update that is already
                    // present keeps its approval even when this change names another.
                    case ADD:
                        if (st == null) {
                            st = new RemediationPlanUpdateStatus().setRemediationPlan(rp).setUpdatePatch(up).setApprovalStatus(approval);
                            em.persist(st);
                            current.put(up.getId(), st);
                            changed.add(st);
                        }
                        break;
                    case CHANGE:
                        // A change to the same approval does nothing; otherwise the old value is
                        // kept as previousApprovalStatus. Updates that are not in the plan are
                        // ignored.
                        if (st != null && st.getApprovalStatus() != approval) {
                            st.setPreviousApprovalStatus(st.getApprovalStatus());
                            st.setApprovalStatus(approval);
                            changed.add(st);
                        }
                        break;
                    case REMOVE:
                        if (st != null) {
                            // The row is deleted and dropped from current, so a later ADD in the
                            // same request creates a fresh row.
                            em.remove(st);
                            current.remove(up.getId());
                            changed.add(st);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Stamped and re-evaluated even when no change applied, so an empty request still updates
        // the modification time.
        rp.setModifiedBy(currentUser()).setModificationTime(new Date());
        refreshConfigurationStatus(rp);
        // The event carries the whole resulting update set, while the method returns only the rows
        // that changed.
        List<RemediationPlanUpdateStatus> all = new ArrayList<>(current.values());
        publisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(rp).setUpdateStatusList(all));
        return changed;
    }

    /** The updates a query of the updates' search selects. */
    private List<UpdatePatch> patchesOf(String query) throws BranoviaException, JsonProcessingException {
        // The search returns ids only, and the entities are then loaded in id order. A null or
        // empty id list returns an empty mutable list without the IN query.
        List<Long> ids = updatesService.searchForIds(new JsonQuery(new Filter(query, new String[]{})).setLimit(Integer.MAX_VALUE));
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return em.createQuery("select u from UpdatePatch u where u.id in :ids order by u.id", UpdatePatch.class)
                .setParameter("ids", ids).getResultList();
    }

    /**
     * No permission or status check. New rows are persisted and others merged; the merged copies
     * are not returned, so detached rows held by the caller stay detached.
     */
    @Override
    public void updatePlanUpdates(List<RemediationPlanUpdateStatus> planUpdates) {
        planUpdates.forEach(s -> {
            if (s.getId() == null) {
                em.persist(s);
            } else {
                em.merge(s);
            }
        });
    }

    // ---------------------------------------------------------------- delete / cancel / archive

    @Override
    public void deleteRemediationPlan(final Long id, final boolean force) throws PermissionException {
        RemediationPlan rp = read(id);
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), true);
        // Without force, only inactive plans (archived or final) and plans in NEW or
        // PENDING_CONFIGURATION may be deleted; with force, any status is accepted.
        if (!force && isActive(rp) && !NEW_STATUSES.contains(rp.getStatus())) {
            throw new IllegalStateException("Remediation plan '" + rp.getName() + "' is "
                    + rp.getStatus().getPrettyName() + " and cannot be deleted");
        }
        // The execution side is notified while the plan and its rows still exist.
        executionService.onRemediationPlanDeletion(rp, null);
        deletePlanRows(rp);
        // Logged after deletion; the removed plan instance still holds its name for the message.
        logService.log(LogLevel.AUDIT, Messages.message("rp.deleted", rp.getName()), null, currentUser());
    }

    private void deletePlanRows(RemediationPlan rp) {
        // Bulk JPQL deletes bypass the persistence context, so update-status or compliance
        // instances already loaded stay in memory though their rows are gone. Dependent rows go
        // first, then the plan, then its cycle.
        em.createQuery("delete from RemediationPlanUpdateStatus s where s.remediationPlan = :rp").setParameter("rp", rp).executeUpdate();
        em.createQuery("delete from ComputerCompliance c where c.remediationPlan = :rp").setParameter("rp", rp).executeUpdate();
        // Read before em.remove(rp), so the cycle can still be removed after the plan.
        RemediationCycle cycle = rp.getRemediationCycle();
        em.remove(rp);
        if (cycle != null) {
            em.remove(cycle);
        }
        // The DELETE event is published after removal and carries the removed instance.
        publish(rp, EventType.DELETE);
    }

    @Override
    public List<RemediationPlanActionDto> deleteNewRemediationPlans(List<Long> ids, boolean allowPreventedByPermissions)
            throws PermissionException {
        // Each id yields one result entry. Missing plan: a failure entry. Not manageable:
        // PermissionException, which stops the loop after earlier deletions ran, unless
        // allowPreventedByPermissions, which records 'Not permitted' instead. Not in NEW or
        // PENDING_CONFIGURATION: a failure entry. Otherwise the plan is deleted.
        List<RemediationPlanActionDto> res = new ArrayList<>();
        AppUser user = currentUser();
        for (Long id : ids) {
            RemediationPlan rp = em.find(RemediationPlan.class, id);
            if (rp == null) {
                res.add(action(id, null, false, "Remediation plan does not exist"));
                continue;
            }
            if (canManage(rp, user) != CanManageEntity.CAN_MANAGE) {
                if (!allowPreventedByPermissions) {
                    throw new PermissionException("RBAC: remediation plan '" + rp.getName() + "' is forbidden to delete");
                }
                res.add(action(rp, false, "Not permitted"));
                continue;
            }
            if (!NEW_STATUSES.contains(rp.getStatus())) {
                res.add(action(rp, false, "Only new remediation plans can be deleted; status is " + rp.getStatus().getPrettyName()));
                continue;
            }
            deletePlanRows(rp);
            res.add(action(rp, true, null));
        }
        return res;
    }

    /**
     * The plan overload fills id and name from the entity; the id overload serves ids with no
     * stored plan, where the name is null.
     */
    private static RemediationPlanActionDto action(RemediationPlan rp, boolean success, String msg) {
        return action(rp.getId(), rp.getName(), success, msg);
    }

    private static RemediationPlanActionDto action(Long id, String name, boolean success, String msg) {
        return new RemediationPlanActionDto().setId(id).setName(name).setSuccess(success).setMessage(msg);
    }

    private List<RemediationPlan> plansOf(JsonQuery query) {
        // A null query means JsonQuery.all(); no permission filter is applied here.
        return queryEngine.executeQuery(RemediationPlan.class, query == null ? JsonQuery.all() : query).getResults();
    }

    /** Runs op on every plan of the query that the user manages and that passes the check. */
    private List<RemediationPlanActionDto> batch(JsonQuery query, java.util.function.Predicate<RemediationPlan> eligible,
                                                 String notEligibleMsg, java.util.function.Consumer<RemediationPlan> op) {
        // One entry per plan of the query, in query order. A plan the user cannot manage is
        // reported 'Not permitted'; an ineligible one gets notEligibleMsg; otherwise op runs and
        // success is recorded. An exception from op is not caught and ends the batch.
        List<RemediationPlanActionDto> res = new ArrayList<>();
        AppUser user = currentUser();
        for (RemediationPlan rp : plansOf(query)) {
            if (canManage(rp, user) != CanManageEntity.CAN_MANAGE) {
                res.add(action(rp, false, "Not permitted"));
            } else if (!eligible.test(rp)) {
                res.add(action(rp, false, notEligibleMsg));
            } else {
                op.accept(rp);
                res.add(action(rp, true, null));
            }
        }
        return res;
    }

    @Override
    public List<RemediationPlanActionDto> deleteArchivedCompletedAndCancelledRemediationPlans(final JsonQuery jsonQuery)
            throws PermissionException {
        // Eligible: archived plans in any status, or plans in a final status whether archived or
        // not.
        return batch(jsonQuery, rp -> rp.isArchived() || FINAL_STATUSES.contains(rp.getStatus()),
                "Only archived, completed or cancelled plans can be deleted", this::deletePlanRows);
    }

    @Override
    public List<RemediationPlanActionDto> deleteArchivedOrCompletedRemediationPlans(final JsonQuery jsonQuery)
            throws PermissionException {
        // Narrower than the method above: a plan that is not archived and is cancelled,
        // auto-cancelled or rejected is refused.
        return batch(jsonQuery, rp -> rp.isArchived() || rp.getStatus() == RemediationPlanStatus.COMPLETED,
                "Only archived or completed plans can be deleted", this::deletePlanRows);
    }

    /** Archives every completed plan of the query and cancels (then archives) the running ones. */
    @Override
    public List<RemediationPlanActionDto> cancelCompletedOrArchivedRemediationPlans(final JsonQuery query) {
        return batch(query, rp -> !rp.isArchived(), "Remediation plan is already archived", rp -> {
            // Final and new plans are archived at once. Running plans are marked cancelled by the
            // user and set to PENDING_CANCEL_ARCHIVE, which makes
            // getUnprocessedActivitiesDataOfCancelledPlans report their open activities.
            if (FINAL_STATUSES.contains(rp.getStatus()) || NEW_STATUSES.contains(rp.getStatus())) {
                archive(rp);
            } else {
                rp.setCancelledBy(RemediationPlanCancelledBy.USER).setCancellationTime(new Date());
                rp.setStatus(RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);
            }
        });
    }

    @Override
    public List<RemediationPlanActionDto> archiveCanceled(final JsonQuery query) {
        // REJECTED is accepted here alongside the two cancelled states.
        return batch(query, rp -> !rp.isArchived() && (rp.getStatus() == RemediationPlanStatus.CANCELLED
                        || rp.getStatus() == RemediationPlanStatus.AUTO_CANCELLED || rp.getStatus() == RemediationPlanStatus.REJECTED),
                "Only cancelled plans can be archived", this::archive);
    }

    private void archive(RemediationPlan rp) {
        rp.setArchived(true);
        // The static handler receives the plan after its flag is set, together with the session
        // user (null without a session).
        com.branovia.patchgovernance.RPChangeHandler.onRPArchived(rp, currentUser());
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> findArchivedRemediationPlans() {
        // No permission filter: archived plans of all users, in id order.
        return em.createQuery("select rp from RemediationPlan rp where rp.archived = true order by rp.id", RemediationPlan.class)
                .getResultList();
    }

    // ---------------------------------------------------------------- queries

    @Override
    @Transactional(readOnly = true)
    public SearchResult<RemediationPlanUpdateStatus> searchRPUpdateStatus(JsonQuery query) throws PermissionException {
        // Passed straight to the query engine, with no permission filtering of the rows.
        return queryEngine.executeQuery(RemediationPlanUpdateStatus.class, query);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<RemediationPlan> searchRPs(JsonQuery query) throws PermissionException {
        List<RemediationPlan> res = new ArrayList<>();
        // Query results are reduced to plans the session user can view or manage; archived and
        // cancelled plans are kept.
        checkCanViewOrManageRps((rp, can) -> res.add(rp), () -> plansOf(query), false,
                this::currentUser, false, false);
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<UpdatePatch> getPlanApprovedInstallUpdates(Long id) throws PermissionException {
        // Install-approved updates in row id order, gathered in a set so that repeated patches
        // collapse. The call goes through read, so view rights are required.
        return getRemediationPlanUpdates(id, ApprovalStatus.APPROVED_INSTALL).stream()
                .map(RemediationPlanUpdateStatus::getUpdatePatch).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> getRemediationPlansByStatus(RemediationPlanStatus[] statuses) throws PermissionException {
        // Null or empty input returns an empty list without running a query with an empty IN list.
        if (statuses == null || statuses.length == 0) {
            return new ArrayList<>();
        }
        return em.createQuery("select rp from RemediationPlan rp where rp.status in :st order by rp.id", RemediationPlan.class)
                .setParameter("st", Arrays.asList(statuses)).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> getRemediationPlansForSLAReports(Date minus) throws PermissionException {
        // Keeps plans with an SLA end date that is on or after minus, or that are still not final
        // whatever their end date. Example: with minus a week ago, a completed plan whose SLA
        // ended yesterday is in, one that ended last month is out, and an in-progress plan overdue
        // by a month is in.
        return em.createQuery("select rp from RemediationPlan rp where rp.slaEndDate is not null and "
                        + "(rp.slaEndDate >= :from or rp.status not in :final) order by rp.id", RemediationPlan.class)
                .setParameter("from", minus).setParameter("final", FINAL_STATUSES).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> validateIdsExist(Collection<Long> remediationPlanIds) {
        // Returns the subset of ids that have a stored plan, after removing duplicates from the
        // input. Example: [1, 2, 2, 99] with plans 1 and 2 stored gives {1, 2}; null or empty
        // gives an empty set.
        if (remediationPlanIds == null || remediationPlanIds.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(em.createQuery("select rp.id from RemediationPlan rp where rp.id in :ids", Long.class)
                .setParameter("ids", new HashSet<>(remediationPlanIds)).getResultList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> findByStatusAndAutoRPRule(RemediationPlanStatus remediationPlanStatus, AutoRPRule autoRPRule)
            throws PermissionException {
        return em.createQuery("select rp from RemediationPlan rp where rp.status = :st and rp.autoRPRule = :rule order by rp.id",
                        RemediationPlan.class)
                .setParameter("st", remediationPlanStatus).setParameter("rule", autoRPRule).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> findByAutoRPRule(AutoRPRule autoRPRule) throws PermissionException {
        return em.createQuery("select rp from RemediationPlan rp where rp.autoRPRule = :rule order by rp.id", RemediationPlan.class)
                .setParameter("rule", autoRPRule).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> findAllByCancellationTimeBefore(Date cancellationTime) throws PermissionException {
        // Strictly before the given time; plans with no cancellation time never match.
        return em.createQuery("select rp from RemediationPlan rp where rp.cancellationTime < :t order by rp.id", RemediationPlan.class)
                .setParameter("t", cancellationTime).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlan> findByRemediationCycleIn(List<Long> cycleIds) throws PermissionException {
        // Null or empty input returns an empty list without a query.
        if (cycleIds == null || cycleIds.isEmpty()) {
            return new ArrayList<>();
        }
        return em.createQuery("select rp from RemediationPlan rp where rp.remediationCycle.id in :ids order by rp.id",
                RemediationPlan.class).setParameter("ids", cycleIds).getResultList();
    }

    @Override
    public void cleanupRemediationCycle(Long cycleId) {
        // The cycle is removed only when no plan references it; a null or unknown id does nothing.
        RemediationCycle cycle = cycleId == null ? null : em.find(RemediationCycle.class, cycleId);
        if (cycle == null) {
            return;
        }
        Long users = em.createQuery("select count(rp) from RemediationPlan rp where rp.remediationCycle.id = :id", Long.class)
                .setParameter("id", cycleId).getSingleResult();
        if (users == 0) {
            em.remove(cycle);
        }
    }

    // ---------------------------------------------------------------- status

    @Override
    public void updateRemediationPlanStatus(Long id, RemediationPlanStatus status) throws PermissionException {
        // No permission check, for internal transitions. Setting the current status again does
        // nothing, so a repeated COMPLETED sends no second mail and publishes no second event.
        RemediationPlan rp = em.find(RemediationPlan.class, id);
        if (rp == null) {
            throw new IllegalArgumentException("Remediation plan with id '" + id + "' does not exist");
        }
        if (rp.getStatus() != status) {
            rp.setStatus(status);
            if (status == RemediationPlanStatus.COMPLETED) {
                // The completion mail goes out before the event; a failed send is logged per
                // recipient inside mail and does not abort the status change.
                sendRpCompleteEmail(rp);
            }
            publish(rp, EventType.CHANGE);
        }
    }

    @Override
    public void setRemediationPlanCancelledBy(Long id, RemediationPlanCancelledBy cancelledBy) throws PermissionException {
        // An unknown id is ignored without error, unlike updateRemediationPlanStatus.
        RemediationPlan rp = em.find(RemediationPlan.class, id);
        if (rp != null) {
            rp.setCancelledBy(cancelledBy);
        }
    }

    @Override
    public void updateApprovalTime(Long id) throws PermissionException {
        // An unknown id is ignored; an existing plan's approval time is overwritten with now.
        RemediationPlan rp = em.find(RemediationPlan.class, id);
        if (rp != null) {
            rp.setApprovalTime(new Date());
        }
    }

    /**
     * Activation of a fully configured new plan: to ITSM approval when the plan names an ITSM
     * template and ITSM is on, otherwise approved at once.
     */
    @Override
    public void activatePlan(RemediationPlan remediationPlan) throws PermissionException {
        // A managed instance is used directly; a detached one is reloaded by id through read, so
        // unsaved edits on the detached copy are not applied.
        RemediationPlan rp = em.contains(remediationPlan) ? remediationPlan : read(remediationPlan.getId());
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), true);
        // NEW and PENDING_CONFIGURATION pass here, and the configuration check below then rejects
        // a plan that is still not configured.
        if (!NEW_STATUSES.contains(rp.getStatus())) {
            throw new IllegalStateException("Remediation plan '" + rp.getName() + "' is already activated");
        }
        if (!isRpFullyConfigured(rp)) {
            throw new IllegalStateException("Remediation plan '" + rp.getName() + "' is not fully configured");
        }
        Date now = new Date();
        rp.setActivationTime(now);
        // An SLA start set earlier is kept; otherwise it becomes the activation time.
        if (rp.getSlaStartDate() == null) {
            rp.setSlaStartDate(now);
        }
        // With a template and ITSM on, the plan waits as PENDING; otherwise its approval time
        // equals its activation time and it goes straight to ITSM_APPROVED.
        if (StringUtils.isNotEmpty(rp.getItsmTemplateSysId()) && executionService.isITSMRemediationPlanEnabled()) {
            rp.setStatus(RemediationPlanStatus.PENDING);
        } else {
            rp.setApprovalTime(now);
            rp.setStatus(RemediationPlanStatus.ITSM_APPROVED);
        }
        // Copies this plan's approvals onto the same updates in other plans that are still in NEW
        // or PENDING_CONFIGURATION.
        syncUpdateApprovalStatusCrossRemediationPlans(rp);
        publish(rp, EventType.CHANGE);
    }

    /**
     * A status set from outside (ITSM, the user): cancellation goes through the pending-cancel state
     * so that the execution side can close the plan's activities; approval records the time.
     */
    @Override
    public void changePlanStatusExternally(Long id, RemediationPlanStatus newPlanStatus) throws PermissionException {
        RemediationPlan rp = read(id);
        verifyCanViewOrManageRp(rp, rp.getName(), currentUser(), true);
        // Requires view and manage rights; a plan in a final status accepts no external change.
        if (FINAL_STATUSES.contains(rp.getStatus())) {
            throw new IllegalStateException("Remediation plan '" + rp.getName() + "' is " + rp.getStatus().getPrettyName());
        }
        switch (newPlanStatus) {
            case CANCELLED:
                rp.setCancelledBy(RemediationPlanCancelledBy.USER).setCancellationTime(new Date());
                // A plan that was never activated is cancelled at once; otherwise it moves to
                // PENDING_CANCEL.
                rp.setStatus(NEW_STATUSES.contains(rp.getStatus()) ? RemediationPlanStatus.CANCELLED : RemediationPlanStatus.PENDING_CANCEL);
                break;
            case REJECTED:
                rp.setCancelledBy(RemediationPlanCancelledBy.ITSM).setCancellationTime(new Date());
                rp.setStatus(RemediationPlanStatus.REJECTED);
                break;
            case ITSM_APPROVED:
                rp.setApprovalTime(new Date());
                rp.setStatus(RemediationPlanStatus.ITSM_APPROVED);
                break;
            default:
                // Any other target status is set as given, without a transition check.
                rp.setStatus(newPlanStatus);
        }
        // Published on every call, even when the status did not change.
        publisher.publishEvent(new com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent(rp));
    }

    @Override
    public void processRPUpdateStatusEvent(RemediationPlanUpdateStatusChangeEvent event) throws PermissionException {
        RemediationPlan rp = event.getRemediationPlan();
        if (rp == null) {
            return;
        }
        // Uses the event's statuses when present, otherwise the plan's stored rows; counters are
        // recomputed on whichever list is used.
        List<RemediationPlanUpdateStatus> statuses = event.getRemediationPlanUpdateStatuses() != null
                ? event.getRemediationPlanUpdateStatuses() : planUpdates(rp.getId(), null);
        recountUpdateStatuses(rp, statuses);
        // Completion needs IN_PROGRESS, at least one update, and zero in-progress and zero
        // not-installed computers on every update; failed computers do not block it. Example:
        // every update at (installed 4, failed 1) completes the plan; one update with a single
        // missing computer does not.
        if (rp.getStatus() == RemediationPlanStatus.IN_PROGRESS && !statuses.isEmpty()
                && statuses.stream().allMatch(s -> s.getInProgressCount() == 0 && s.getNotInstalledCount() == 0)) {
            updateRemediationPlanStatus(rp.getId(), RemediationPlanStatus.COMPLETED);
        }
    }

    /**
     * Counters of each plan update over the plan's computers: installed, not installed (missing,
     * not approved), failed, in progress and ignored.
     */
    void recountUpdateStatuses(RemediationPlan rp, Collection<RemediationPlanUpdateStatus> statuses) {
        List<Long> computerIds = getRemediationPlanComputerIds(rp);
        // One query loads every relevant computer status, grouped by update id. With no computers
        // or no updates the query is skipped, and every counter is set to zero.
        Map<Long, List<ComputerUpdateStatus>> byUpdate = computerIds.isEmpty() || statuses.isEmpty() ? Collections.emptyMap()
                : em.createQuery("select s from ComputerUpdateStatus s where s.computer.id in :c and s.update.id in :u",
                                ComputerUpdateStatus.class)
                        .setParameter("c", computerIds)
                        .setParameter("u", statuses.stream().map(s -> s.getUpdatePatch().getId()).collect(Collectors.toList()))
                        .getResultList().stream().collect(Collectors.groupingBy(s -> s.getUpdate().getId()));
        for (RemediationPlanUpdateStatus st : statuses) {
            int installed = 0, missing = 0, failed = 0, inProgress = 0, ignored = 0;
            // An update with no status rows gets all zeros.
            for (ComputerUpdateStatus cus : byUpdate.getOrDefault(st.getUpdatePatch().getId(), Collections.emptyList())) {
                // Installed is tested first, so an installed status with a failure reason stays
                // installed; a null status, or one in none of the tested groups, adds to no
                // counter.
                EndpointUpdateStatus s = effectiveStatus(cus);
                if (INSTALLED.contains(s)) installed++;
                else if (MISSING.contains(s)) missing++;
                else if (s == EndpointUpdateStatus.FAILED) failed++;
                else if (s == EndpointUpdateStatus.IN_PROGRESS) inProgress++;
                else if (s == EndpointUpdateStatus.IGNORED_MISSING) ignored++;
            }
            // Counters are set on the given rows; managed rows are written at flush.
            st.setInstalledCount(installed).setNotInstalledCount(missing).setFailedCount(failed)
                    .setInProgressCount(inProgress).setIgnoredNotInstalledCount(ignored);
        }
    }

    @Override
    public void syncUpdateApprovalStatusCrossRemediationPlans(final RemediationPlan rp) {
        // A plan without updates changes nothing.
        List<RemediationPlanUpdateStatus> own = planUpdates(rp.getId(), null);
        if (own.isEmpty()) {
            return;
        }
        // If two rows share an update, the later one's approval wins through the merge function
        // (a, b) -> b.
        Map<Long, ApprovalStatus> approvals = own.stream()
                .collect(Collectors.toMap(s -> s.getUpdatePatch().getId(), RemediationPlanUpdateStatus::getApprovalStatus, (a, b) -> b));
        // Only other plans still in NEW or PENDING_CONFIGURATION are touched; activated plans keep
        // their own approvals. Example: plan A activates with update 5 approved for install, and
        // new plan B has update 5 unapproved; B's row becomes APPROVED_INSTALL with previous
        // status UNAPPROVED.
        List<RemediationPlanUpdateStatus> others = em.createQuery("select s from RemediationPlanUpdateStatus s where "
                        + "s.updatePatch.id in :u and s.remediationPlan.id <> :id and s.remediationPlan.status in :st",
                        RemediationPlanUpdateStatus.class)
                .setParameter("u", approvals.keySet()).setParameter("id", rp.getId()).setParameter("st", NEW_STATUSES)
                .getResultList();
        for (RemediationPlanUpdateStatus other : others) {
            ApprovalStatus a = approvals.get(other.getUpdatePatch().getId());
            if (a != null && a != other.getApprovalStatus()) {
                other.setPreviousApprovalStatus(other.getApprovalStatus());
                other.setApprovalStatus(a);
            }
        }
    }

    /** Counts the given plans (all plans when ids is null) by state; cancelled and rejected plans count nowhere. */
    @Override
    @Transactional(readOnly = true)
    public RemediationPlansStateCount getRemediationPlanStateCount(final Collection<Long> ids) throws PermissionException {
        // Archived plans are excluded. A null ids counts all plans; an empty collection returns
        // zeros without a query. The ids parameter is bound only when the query text contains it.
        String q = "select rp.status, count(rp) from RemediationPlan rp where rp.archived = false"
                + (ids == null ? "" : " and rp.id in :ids") + " group by rp.status";
        javax.persistence.TypedQuery<Object[]> query = em.createQuery(q, Object[].class);
        if (ids != null) {
            if (ids.isEmpty()) {
                return new RemediationPlansStateCount();
            }
            query.setParameter("ids", ids);
        }
        Map<RemediationPlanStatus, Long> counts = new HashMap<>();
        query.getResultList().forEach(r -> counts.put((RemediationPlanStatus) r[0], (Long) r[1]));
        return countStates(counts);
    }

    static RemediationPlansStateCount countStates(Map<RemediationPlanStatus, Long> counts) {
        // Each status adds to at most one counter. Cancelled, auto-cancelled and rejected plans,
        // and any status in none of the sets, add nothing. Example: {NEW: 2,
        // PENDING_CONFIGURATION: 1, IN_PROGRESS: 3, CANCELLED: 4} gives new 3, pending 0, in
        // progress 3, completed 0.
        long newRp = 0, pending = 0, inProgress = 0, completed = 0;
        for (Map.Entry<RemediationPlanStatus, Long> e : counts.entrySet()) {
            if (NEW_STATUSES.contains(e.getKey())) newRp += e.getValue();
            else if (PENDING_STATUSES.contains(e.getKey())) pending += e.getValue();
            else if (IN_PROGRESS_STATUSES.contains(e.getKey())) inProgress += e.getValue();
            else if (e.getKey() == RemediationPlanStatus.COMPLETED) completed += e.getValue();
        }
        RemediationPlansStateCount res = new RemediationPlansStateCount();
        res.setNewRp(newRp);
        res.setPendingRp(pending);
        res.setInProgressRp(inProgress);
        res.setCompletedRp(completed);
        return res;
    }

    // ---------------------------------------------------------------- groups, computers, compliance

    @Override
    @Transactional(readOnly = true)
    public Set<ComputerGroup> getRemediationPlanComputerGroups(RemediationPlan remediationPlan) {
        Set<ComputerGroup> groups = new LinkedHashSet<>();
        // Distinct groups in step order with null groups skipped; a group used by several steps
        // appears once, as judged by its equals.
        steps(remediationPlan).stream().map(CycleStep::getGroup).filter(Objects::nonNull).forEach(groups::add);
        return groups;
    }

    /**
     * The steps of the plan's matrix: read from the plan itself while it is new or managed, else
     * from the database (a plan handed in from another transaction cannot load them lazily).
     */
    List<CycleStep> steps(RemediationPlan rp) {
        // A new or managed plan returns its cycle's collection in that collection's order; a
        // detached plan queries its steps ordered by orderNumber.
        if (rp.getId() == null || em.contains(rp)) {
            return rp.getRemediationCycle() == null || rp.getRemediationCycle().getSteps() == null
                    ? Collections.emptyList() : rp.getRemediationCycle().getSteps();
        }
        return em.createQuery("select s from RemediationPlan rp join rp.remediationCycle c join c.steps s where rp.id = :id "
                + "order by s.orderNumber", CycleStep.class).setParameter("id", rp.getId()).getResultList();
    }

    private RemediationPlanNotification notification(RemediationPlan rp) {
        // Same split as steps; for a detached plan whose row is gone, the result is null.
        if (rp.getId() == null || em.contains(rp)) {
            return rp.getNotification();
        }
        List<RemediationPlanNotification> n = em.createQuery("select rp.notification from RemediationPlan rp where rp.id = :id",
                RemediationPlanNotification.class).setParameter("id", rp.getId()).getResultList();
        return n.isEmpty() ? null : n.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> getComputerGroups(Long id) {
        // An unknown id gives an empty list; there is no permission check.
        RemediationPlan rp = em.find(RemediationPlan.class, id);
        return rp == null ? new ArrayList<>() : new ArrayList<>(getRemediationPlanComputerGroups(rp));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> getRemediationPlanComputers(RemediationPlan remediationPlan) {
        Set<ComputerGroup> groups = getRemediationPlanComputerGroups(remediationPlan);
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }
        // Matches computers whose group links point at one of the plan's groups. A null or false
        // deleted flag both count as not deleted, and distinct keeps a computer that is in two
        // plan groups from appearing twice.
        return em.createQuery("select distinct c from PgComputer c join c.groups g where g.group in :groups "
                        + "and (c.deleted is null or c.deleted = false) order by c.id", PgComputer.class)
                .setParameter("groups", groups).getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getRemediationPlanComputerIds(RemediationPlan remediationPlan) {
        return getRemediationPlanComputers(remediationPlan).stream().map(PgComputer::getId).collect(Collectors.toList());
    }

    /** Per computer of the plan: its statuses of the plan's install-approved updates. */
    private Map<PgComputer, List<ComputerUpdateStatus>> statusesOfPlan(RemediationPlan rp, Collection<OsName> osNames) {
        List<PgComputer> computers = getRemediationPlanComputers(rp);
        // A null osNames means no filter; otherwise computers whose OS is not listed are dropped.
        if (osNames != null) {
            computers.removeIf(c -> !osNames.contains(c.getOsName()));
        }
        List<Long> updateIds = planUpdates(rp.getId(), ApprovalStatus.APPROVED_INSTALL).stream()
                .map(s -> s.getUpdatePatch().getId()).collect(Collectors.toList());
        Map<PgComputer, List<ComputerUpdateStatus>> res = new LinkedHashMap<>();
        // Every selected computer gets an entry before any status is read, so computers that
        // report none of the plan's updates still appear, with an empty list.
        computers.forEach(c -> res.put(c, new ArrayList<>()));
        if (computers.isEmpty() || updateIds.isEmpty()) {
            return res;
        }
        // Within one persistence context s.getComputer() is the same instance as the loaded key,
        // so res.get finds the computer's list.
        em.createQuery("select s from ComputerUpdateStatus s join fetch s.update where s.computer in :c and s.update.id in :u",
                        ComputerUpdateStatus.class)
                .setParameter("c", computers).setParameter("u", updateIds).getResultList()
                .forEach(s -> res.get(s.getComputer()).add(s));
        return res;
    }

    /** A stored status that is not installed but carries a failure reason is a failed installation. */
    static EndpointUpdateStatus effectiveStatus(ComputerUpdateStatus cus) {
        // Example: MISSING with a failure reason gives FAILED; INSTALLED or SUPERSEDING_INSTALLED
        // with a reason stays as stored; a null status stays null.
        EndpointUpdateStatus s = cus.getStatus();
        if (s != null && !INSTALLED.contains(s) && cus.getFailureReason() != null) {
            return EndpointUpdateStatus.FAILED;
        }
        return s;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(RemediationPlan remediationPlan) {
        List<RemediationPlanComputerComplianceDataDto> res = new ArrayList<>();
        // One entry per plan computer, in computer id order; computers with no status rows are
        // included with zero applicable updates.
        statusesOfPlan(remediationPlan, null).forEach((c, statuses) -> res.add(computerCompliance(c, statuses)));
        return res;
    }

    /**
     * Applicable: the plan updates the computer reports at all; the computer's status is failed when
     * one failed, in progress when one runs, missing when one is still missing, else installed.
     */
    static RemediationPlanComputerComplianceDataDto computerCompliance(PgComputer c, List<ComputerUpdateStatus> statuses) {
        // Priority is failed, then in progress, then missing, then installed. A computer with no
        // rows has zero applicable updates and status INSTALLED. Example: [INSTALLED, MISSING with
        // a reason, MISSING] gives installed 1, failed 1, missing 1, so the status is FAILED with
        // 3 applicable.
        int installed = 0, failed = 0, inProgress = 0, missing = 0;
        for (ComputerUpdateStatus cus : statuses) {
            EndpointUpdateStatus s = effectiveStatus(cus);
            if (INSTALLED.contains(s)) installed++;
            else if (s == EndpointUpdateStatus.FAILED) failed++;
            else if (s == EndpointUpdateStatus.IN_PROGRESS) inProgress++;
            else if (MISSING.contains(s)) missing++;
        }
        EndpointUpdateStatus status = failed > 0 ? EndpointUpdateStatus.FAILED
                : inProgress > 0 ? EndpointUpdateStatus.IN_PROGRESS
                : missing > 0 ? EndpointUpdateStatus.MISSING : EndpointUpdateStatus.INSTALLED;
        return new RemediationPlanComputerComplianceDataDto().setComputerId(c.getId()).setComputerName(c.getEndpointName())
                .setStatus(status).setApplicableUpdates(statuses.size()).setInstalledUpdates(installed).setFailedUpdates(failed);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesFilterByOSName(Long id, Collection<OsName> osNames)
            throws PermissionException {
        RemediationPlan rp = read(id);
        // One entry per install-approved update, in row order, before any counting; the counters
        // are then filled from the statuses of the plan's computers, optionally filtered by OS.
        Map<Long, RemediationPlanUpdateComplianceDataDto> res = new LinkedHashMap<>();
        for (RemediationPlanUpdateStatus st : planUpdates(id, ApprovalStatus.APPROVED_INSTALL)) {
            UpdatePatch up = st.getUpdatePatch();
            res.put(up.getId(), new RemediationPlanUpdateComplianceDataDto().setUpdateId(up.getId()).setUpdateName(up.getTitle()));
        }
        statusesOfPlan(rp, osNames).values().stream().flatMap(List::stream).forEach(s -> {
            RemediationPlanUpdateComplianceDataDto d = res.get(s.getUpdate().getId());
            // Applicable counts each computer that reports the update at all, in any status,
            // including missing ones.
            d.setApplicableComputers(d.getApplicableComputers() + 1);
            EndpointUpdateStatus st = effectiveStatus(s);
            if (INSTALLED.contains(st)) d.setInstalledComputers(d.getInstalledComputers() + 1);
            if (st == EndpointUpdateStatus.FAILED) d.setFailedComputers(d.getFailedComputers() + 1);
        });
        // With an OS filter, updates that no filtered computer reports are dropped; without one,
        // all install-approved updates stay even at zero.
        if (osNames != null) {
            res.values().removeIf(d -> d.getApplicableComputers() == 0);
        }
        return new ArrayList<>(res.values());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean checkRPHasUnapprovedPatches(Long remediationPlanId) {
        // Counts rows in the UNAPPROVED state only; no permission check.
        return countUpdates(remediationPlanId, ApprovalStatus.UNAPPROVED) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean checkRPHasApprovedPatches(Long remediationPlanId) {
        // Approval for install or for removal both count as approved.
        return countUpdates(remediationPlanId, ApprovalStatus.APPROVED_INSTALL) > 0
                || countUpdates(remediationPlanId, ApprovalStatus.APPROVED_REMOVE) > 0;
    }

    private long countUpdates(Long planId, ApprovalStatus approval) {
        return em.createQuery("select count(s) from RemediationPlanUpdateStatus s where s.remediationPlan.id = :id "
                        + "and s.approvalStatus = :a", Long.class)
                .setParameter("id", planId).setParameter("a", approval).getSingleResult();
    }

    /** Configured: a matrix with at least one step naming a group and a workflow, and at least one approved update. */
    @Override
    public boolean isRpFullyConfigured(RemediationPlan plan) {
        // A step needs both a group and a workflow. An unsaved plan is never configured, because
        // the approval check queries by plan id. A plan with only unapproved updates stays
        // unconfigured.
        boolean matrix = steps(plan).stream().anyMatch(s -> s.getGroup() != null && s.getWorkFlow() != null);
        return matrix && plan.getId() != null && checkRPHasApprovedPatches(plan.getId());
    }

    /**
     * The plan's cycle gets one APPLY step per group and workflow (in that order); the patches join
     * the update set as install-approved unless already in it.
     */
    @Override
    public void fillRemediationPlanMatrix(RemediationPlan remediationPlan, Collection<ComputerGroup> computerGroups,
                                          Collection<UpdatePatch> existingPatches, Collection<WorkFlow> workFlows,
                                          Long remediationCycleId) throws PermissionException {
        // The plan is made managed first, so the cycle and the new update rows attach to a managed
        // instance.
        RemediationPlan rp = managed(remediationPlan);
        // With remediationCycleId the given cycle is attached as it is and no steps are added; an
        // unknown id falls through to a new empty cycle.
        RemediationCycle cycle = remediationCycleId != null ? em.find(RemediationCycle.class, remediationCycleId)
                : rp.getRemediationCycle();
        if (cycle == null) {
            cycle = new RemediationCycle();
            cycle.setSteps(new ArrayList<>());
            em.persist(cycle);
        }
        if (remediationCycleId == null) {
            // With no workflows, each group gets one step with a null workflow, which leaves the
            // plan unconfigured. Example: groups [G1, G2] and workflows [W1, W2] on an empty cycle
            // give steps 1 G1/W1, 2 G1/W2, 3 G2/W1, 4 G2/W2.
            List<WorkFlow> wfs = workFlows == null || workFlows.isEmpty() ? Collections.singletonList(null) : new ArrayList<>(workFlows);
            // Numbering continues after the existing step count, so new steps follow the old ones.
            int order = cycle.getSteps().size();
            for (ComputerGroup g : computerGroups) {
                for (WorkFlow wf : wfs) {
                    final RemediationCycle c = cycle;
                    // Existing (group, workflow) pairs are not added again, so repeating a call
                    // adds no duplicate steps.
                    boolean exists = cycle.getSteps().stream().anyMatch(s -> Objects.equals(s.getGroup(), g)
                            && Objects.equals(s.getWorkFlow(), wf) && s.getCycle() == c);
                    if (!exists) {
                        cycle.getSteps().add(new CycleStep().setAction(CycleStepAction.APPLY).setOrderNumber(++order)
                                .setGroup(g).setWorkFlow(wf).setCycle(cycle));
                    }
                }
            }
        }
        rp.setRemediationCycle(cycle);
        // present grows as patches are added, so a patch listed twice is persisted once; updates
        // already in the plan keep their approval.
        Set<Long> present = planUpdates(rp.getId(), null).stream().map(s -> s.getUpdatePatch().getId()).collect(Collectors.toSet());
        for (UpdatePatch up : existingPatches) {
            if (present.add(up.getId())) {
                em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(rp).setUpdatePatch(up)
                        .setApprovalStatus(ApprovalStatus.APPROVED_INSTALL));
            }
        }
        // Flushing first lets the count queries inside refreshConfigurationStatus see the new
        // rows.
        em.flush();
        refreshConfigurationStatus(rp);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanDto> parallelConvertToDto(List<RemediationPlan> rps, boolean minimum, CanManageEntity canManage) {
        // A sequential stream: each plan is converted in order with the same canManage value.
        return rps.stream().map(rp -> toDto(rp, minimum, canManage)).collect(Collectors.toList());
    }

    private RemediationPlanDto toDto(RemediationPlan rp, boolean minimum, CanManageEntity canManage) {
        RemediationPlanDto dto = new RemediationPlanDto();
        dto.setId(rp.getId());
        dto.setName(rp.getName());
        dto.setDescription(rp.getDescription());
        dto.setRpStatus(rp.getStatus());
        // kanbanStatus receives the plan status unchanged. Times are epoch milliseconds, except
        // activationTime, which stays a Date.
        dto.setKanbanStatus(rp.getStatus());
        dto.setArchived(rp.isArchived());
        dto.setEmergencyPlan(rp.isEmergencyPlan());
        dto.setCreationType(rp.getCreationType());
        dto.setCreatedBy(rp.getCreatedBy() == null ? null : rp.getCreatedBy().getUsername());
        dto.setCreatedTime(rp.getCreationTime() == null ? null : rp.getCreationTime().getTime());
        dto.setModifiedBy(rp.getModifiedBy() == null ? null : rp.getModifiedBy().getUsername());
        dto.setModifiedTime(rp.getModificationTime() == null ? null : rp.getModificationTime().getTime());
        dto.setActivationTime(rp.getActivationTime());
        dto.setCancelledBy(rp.getCancelledBy());
        dto.setAutoRPRuleName(rp.getAutoRPRule() == null ? null : rp.getAutoRPRule().getName());
        dto.setSlaStartDate(rp.getSlaStartDate() == null ? null : rp.getSlaStartDate().getTime());
        dto.setSlaEndDate(rp.getSlaEndDate() == null ? null : rp.getSlaEndDate().getTime());
        dto.setErrMsg(rp.getErrMsg());
        dto.setCanManage(canManage == CanManageEntity.CAN_MANAGE);
        dto.setItsmTemplate(rp.getItsmTemplateSysId());
        // The full form adds one compliance computation and several count queries per plan;
        // minimum skips them.
        if (!minimum) {
            List<RemediationPlanComputerComplianceDataDto> compliance = getRemediationPlanComputerComplianceDataHolders(rp);
            // Both sums run over update-computer pairs. Example: computer A with 3 applicable and
            // 2 installed, and computer B with 1 applicable and 1 installed, give 3 of 4, which is
            // 75 percent.
            int applicable = compliance.stream().mapToInt(RemediationPlanComputerComplianceDataDto::getApplicableUpdates).sum();
            int installed = compliance.stream().mapToInt(RemediationPlanComputerComplianceDataDto::getInstalledUpdates).sum();
            // Counts computers reporting at least one plan update; computers with no rows do not
            // count.
            dto.setApplicableComputersCnt((int) compliance.stream().filter(c -> c.getApplicableUpdates() > 0).count());
            // The install-approved row count of the plan, independent of its computers.
            dto.setApplicableUpdatesCnt((int) countUpdates(rp.getId(), ApprovalStatus.APPROVED_INSTALL));
            dto.setCompletedPercent(applicable == 0 ? 0f : 100f * installed / applicable);
            dto.setHasUnapprovedPatches(checkRPHasUnapprovedPatches(rp.getId()));
            dto.setHasApprovedPatches(checkRPHasApprovedPatches(rp.getId()));
        }
        return dto;
    }

    // ---------------------------------------------------------------- execution helpers

    /** [0] computers still missing plan updates, [1] computers with an update in progress, [2] computers that failed one. */
    @Override
    public Integer[] isWaitingForExecutionHelper(RemediationPlan rp, List<RemediationPlanComputerComplianceDataDto> complianceData) {
        // Counts compliance entries by aggregated status; INSTALLED entries add to none of the
        // three counters.
        int missing = 0, inProgress = 0, failed = 0;
        for (RemediationPlanComputerComplianceDataDto d : complianceData) {
            if (d.getStatus() == EndpointUpdateStatus.MISSING) missing++;
            else if (d.getStatus() == EndpointUpdateStatus.IN_PROGRESS) inProgress++;
            else if (d.getStatus() == EndpointUpdateStatus.FAILED) failed++;
        }
        return new Integer[]{missing, inProgress, failed};
    }

    /** A running plan waits for execution while some computer still misses its updates and none is being patched. */
    @Override
    public boolean isWaitingForExecution(RemediationPlan rp, List<RemediationPlanComputerComplianceDataDto> complianceData) {
        // Only IN_PROGRESS or WAITING_FOR_EXECUTION plans can wait. Example counts: [2, 0, 1]
        // gives true, [2, 1, 0] gives false, [0, 0, 3] gives false.
        if (rp.getStatus() != RemediationPlanStatus.IN_PROGRESS && rp.getStatus() != RemediationPlanStatus.WAITING_FOR_EXECUTION) {
            return false;
        }
        Integer[] counts = isWaitingForExecutionHelper(rp, complianceData);
        return counts[0] != null && counts[0] > 0 && (counts[1] == null || counts[1] == 0);
    }

    @Override
    public boolean isWaitingForExecution(RemediationPlan rp) {
        // Computes the plan's compliance afresh on each call.
        return isWaitingForExecution(rp, getRemediationPlanComputerComplianceDataHolders(rp));
    }

    @Override
    @Transactional(readOnly = true)
    public Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> getUnprocessedActivitiesDataOfCancelledPlans()
            throws PermissionException {
        // Workflow executions with no end time, belonging to plans in PENDING_CANCEL or
        // PENDING_CANCEL_ARCHIVE, grouped per plan in row order; each triple holds the computer,
        // the activity id and the execution state id.
        List<Object[]> rows = em.createQuery("select w.remediationPlanExecutionState.remediationPlan, w.computer, w.activity.id, w.id "
                        + "from com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState w "
                        + "where w.endTime is null and w.remediationPlanExecutionState.remediationPlan.status in :st", Object[].class)
                .setParameter("st", EnumSet.of(RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE))
                .getResultList();
        Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> res = new LinkedHashMap<>();
        for (Object[] r : rows) {
            res.computeIfAbsent((RemediationPlan) r[0], k -> new ArrayList<>())
                    .add(Triple.of((PgComputer) r[1], (Long) r[2], (Long) r[3]));
        }
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasAnyRemediationPlanUpdatesForWsusComputers(Long updatePatchId) {
        // True when the update is in at least one plan that is not final and at least one computer
        // with a WSUS uid has a status row for that update.
        return em.createQuery("select count(s) from RemediationPlanUpdateStatus s, ComputerUpdateStatus cus where "
                        + "s.updatePatch.id = :u and cus.update.id = :u and cus.computer.wsusUid is not null "
                        + "and s.remediationPlan.status not in :final", Long.class)
                .setParameter("u", updatePatchId).setParameter("final", FINAL_STATUSES).getSingleResult() > 0;
    }

    // ---------------------------------------------------------------- logs and mails

    @Override
    public void logRPCreated(final String log_tag, final RemediationPlan rp, final boolean isAutomatic, final int pauserId,
                             final Collection<ComputerGroup> groups) {
        // Null groups give an empty name list. The audit entry names the session user only for
        // manual creation, and pauserId appears only in the plain log line.
        String groupNames = groups == null ? "" : groups.stream().map(ComputerGroup::getName).collect(Collectors.joining(", "));
        String msg = Messages.message(isAutomatic ? "rp.created.automatic" : "rp.created", rp.getName(), groupNames);
        log.info("{} remediation plan {} created ({}), groups [{}], by {}", log_tag, rp.getId(),
                isAutomatic ? "automatic" : "manual", groupNames, pauserId);
        logService.log(LogLevel.AUDIT, msg, null, isAutomatic ? null : currentUser());
    }

    @Override
    public void sendRpCompleteEmail(final RemediationPlan rp) {
        // The flag must be exactly TRUE, so a null flag counts as off; for a detached plan the
        // notification is queried by id.
        RemediationPlanNotification n = notification(rp);
        if (n != null && Boolean.TRUE.equals(n.getSendCompletionNotification())) {
            mail(n.getCompletionNotificationEmails(), "Remediation plan '" + rp.getName() + "' completed",
                    "Remediation plan '" + rp.getName() + "' (" + rp.getId() + ") is done.");
        }
    }

    @Override
    public void sendCancellationEmail(final RemediationPlan rp) {
        RemediationPlanNotification n = notification(rp);
        if (n != null && Boolean.TRUE.equals(n.getSendCancellationNotification())) {
            mail(n.getCancellationNotificationEmails(), "Remediation plan '" + rp.getName() + "' cancelled",
                    "Remediation plan '" + rp.getName() + "' (" + rp.getId() + ") was cancelled"
                            + (rp.getCancelledBy() == null ? "." : " by " + rp.getCancelledBy() + "."));
        }
    }

    private void mail(String recipients, String subject, String text) {
        if (StringUtils.isBlank(recipients)) {
            return;
        }
        // Recipients split on runs of commas, semicolons or whitespace, and empty tokens from a
        // leading separator are skipped. Each address is mailed separately and a runtime failure
        // is only logged, so one bad address does not stop the rest. Example: 'a; b ,c' gives
        // three sends, to a, b and c.
        for (String to : recipients.split("[,;\\s]+")) {
            if (!to.isEmpty()) {
                try {
                    mailService.sendMail(to, subject, text);
                } catch (RuntimeException e) {
                    log.warn("Could not send '{}' to {}: {}", subject, to, e.getMessage());
                }
            }
        }
    }
}
