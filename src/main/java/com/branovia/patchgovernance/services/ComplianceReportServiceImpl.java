/*
 * Computes remediation-plan compliance on demand and keeps the latest totals in a ComplianceReport
 * per plan. calculate is the core: planComputers gives the computers in the groups of the plan
 * cycle's steps, and planApprovals gives the approved updates. readStatuses fetches the matching
 * computer update statuses in chunks, and Counts.count files each one under one action bucket per
 * computer. The public methods filter and total these per-computer counts. They read the stored
 * report only when the request matches the settings it was built with: all computers, KB updates
 * and unmanaged agents included.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.compliance.ComputerComplianceDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Compliance of a remediation plan: for each computer of the plan's groups and each update the plan
 * approves, the computer's update status says whether the action is applied, not applied, in
 * progress or failed. An update the plan approves for install is applied once installed (or a
 * superseding update is); one approved for removal is applied once missing. A computer with no
 * status for an update isn't concerned by it, and a status the patch limitation rules ignore
 * counts as nothing. A computer is compliant when none of its actions is left.
 */
@Service
public class ComplianceReportServiceImpl implements ComplianceReportService {

    /**
     * Upper bound on ids per IN list in readStatuses; both the computer and the update ids are
     * split at this size.
     */
    private static final int CHUNK = 1000;

    @PersistenceContext
    private EntityManager em;

    @Override
    @Transactional
    public ComplianceReport getComplianceReport(Long remediationPlanId, boolean optimizedForQueryEngine) throws PermissionException {
        RemediationPlan plan = readPlan(remediationPlanId);
        Map<PgComputer, Counts> counts = calculate(plan, true, true, null);
        // With a read-only caller transaction, writing the report would not be saved, so the
        // current numbers are returned without storing them.
        if (TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            // a caller's read-only transaction can't store it: the current numbers, unsaved
            ComplianceReport stored = findReport(remediationPlanId);
            if (stored != null) {
                // Detached so the setters in fill change only the returned object and are not
                // flushed to the stored row.
                em.detach(stored);
            }
            return fill(stored != null ? stored : new ComplianceReport().setRemediationPlanId(remediationPlanId), counts);
        }
        // Otherwise the latest report is created or updated, and its new values are written when
        // the transaction commits.
        return storeReport(plan, counts);
    }

    @Override
    @Transactional(readOnly = true)
    public RPComplianceReportPartitionedDto getComplianceReportPartitioned(Long remediationPlanId, boolean includeDetails) throws PermissionException {
        RemediationPlan plan = readPlan(remediationPlanId);
        Map<PgComputer, Counts> counts = calculate(plan, true, true, null);
        List<ComputerComplianceDto> compliant = new ArrayList<>();
        List<ComputerComplianceDto> nonCompliant = new ArrayList<>();
        counts.forEach((computer, c) -> {
            ComputerComplianceDto dto = new ComputerComplianceDto()
                    .setId(computer.getId())
                    .setName(computer.getFullDomainName())
                    .setRemediationPlanId(remediationPlanId)
                    .setInstalledCount(c.applied)
                    .setNotInstalledCount(c.notApplied + c.inProgress)
                    .setFailedCount(c.failed);
            if (includeDetails) {
                // Details add endpoint server id, OS, IP, non-null group names and management
                // type; without them only ids, name and counts are set.
                dto.setEndpointServerId(computer.getEndpointServer() == null ? null : computer.getEndpointServer().getId())
                        .setComputerOs(computer.getOsFullName())
                        .setIp(computer.getIpAddress())
                        .setComputerGroups(computer.getGroups().stream()
                                .filter(g -> g != null)
                                .map(g -> g.getName())
                                .collect(Collectors.toList()));
                dto.setManagedBy(computer.getComputerManagement());
            }
            (c.compliant() ? compliant : nonCompliant).add(dto);
        });
        RPComplianceReportPartitionedDto result = new RPComplianceReportPartitionedDto();
        result.setRemediationPlanId(remediationPlanId);
        result.setCompliant(compliant);
        result.setNonCompliant(nonCompliant);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(RemediationPlan remediationPlan, PgComputer pgComputer,
                                                                               boolean includeZeroRequiredActionsComplianceReports) {
        // A null computer counts every plan computer; otherwise only that one, and only if it
        // belongs to the plan.
        List<Long> computerIds = pgComputer == null ? null : List.of(pgComputer.getId());
        return requiredActions(calculate(remediationPlan, true, true, computerIds), includeZeroRequiredActionsComplianceReports);
    }

    @Override
    @Transactional(readOnly = true)
    public Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long remediationPlanId, List<Long> failedComputersIds, boolean includeDetails) {
        // Unlike readPlan, a missing plan gives zero actions and no computers instead of an
        // exception.
        RemediationPlan plan = em.find(RemediationPlan.class, remediationPlanId);
        if (plan == null) {
            return new Pair<>(0, new HashSet<>());
        }
        // includeDetails is passed on as includeZero, so true puts every counted computer into the
        // set, even with nothing left to do.
        return requiredActions(calculate(plan, true, true, failedComputersIds), includeDetails);
    }

    @Override
    @Transactional(readOnly = true)
    public int countNotAppliedUpdates(RemediationPlan remediationPlan, boolean calculateCompliance, boolean includeUnmanagedAgents,
                                      boolean optimizedForQueryEngine) {
        return countNotAppliedUpdates(remediationPlan, includeUnmanagedAgents, false, null, calculateCompliance, optimizedForQueryEngine);
    }

    @Override
    @Transactional(readOnly = true)
    public int countNotAppliedUpdates(RemediationPlan remediationPlan, boolean includeUnmanagedAgents, boolean excludeKbUpdates,
                                      List<Long> reportIds, boolean calculateCompliance, boolean optimizedForQueryEngine) {
        // The stored report was built with KB updates, unmanaged agents and all computers, so it
        // answers only a request with exactly those settings. Any other request is computed fresh,
        // as is one with no stored report.
        if (!calculateCompliance && includeUnmanagedAgents && !excludeKbUpdates && reportIds == null) {
            ComplianceReport stored = findReport(remediationPlan.getId());
            if (stored != null) {
                return stored.getNotAppliedActions();
            }
        }
        // reportIds serves as the computer id filter; only not-applied actions are summed, leaving
        // in-progress and failed ones out.
        return calculate(remediationPlan, !excludeKbUpdates, includeUnmanagedAgents, reportIds).values().stream()
                .mapToInt(c -> c.notApplied)
                .sum();
    }

    @Override
    @Transactional(readOnly = true)
    public int countNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeUnmanagedAgents, boolean calculateCompliance) {
        // The stored report is reused only when unmanaged agents are included, the same setting it
        // was built with.
        if (!calculateCompliance && includeUnmanagedAgents) {
            ComplianceReport stored = findReport(remediationPlan.getId());
            if (stored != null) {
                return stored.getNonCompliantQty();
            }
        }
        return countNotUpdatedDevices(remediationPlan, includeUnmanagedAgents, false, null);
    }

    @Override
    @Transactional(readOnly = true)
    public int countNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeUnmanagedAgents, boolean excludeKbUpdates,
                                      List<Long> computerIds) {
        // A computer counts when any action is left, whether not applied, in progress or failed.
        return (int) calculate(remediationPlan, !excludeKbUpdates, includeUnmanagedAgents, computerIds).values().stream()
                .filter(c -> !c.compliant())
                .count();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeKBs, boolean includeUnmanagedAgents) {
        return readNotUpdatedDevices(remediationPlan, includeKBs, includeUnmanagedAgents, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeKB, boolean includeUnmanagedAgents,
                                                  List<PgComputer> computersFilter) {
        // A null filter keeps all plan computers; a given list keeps only plan computers whose id
        // is in it.
        List<Long> ids = computersFilter == null ? null : computersFilter.stream().map(PgComputer::getId).collect(Collectors.toList());
        return calculate(remediationPlan, includeKB, includeUnmanagedAgents, ids).entrySet().stream()
                .filter(e -> !e.getValue().compliant())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> readNotUpdatedDevicesIds(RemediationPlan remediationPlan) {
        return readNotUpdatedDevices(remediationPlan, true, true).stream().map(PgComputer::getId).collect(Collectors.toList());
    }

    /**
     * includeOsLevel false leaves out the updates of the computer's own operating system (those
     * whose OS list names it), keeping the others.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatus> readRequiredUpdateStatusesForComputers(RemediationPlan remediationPlan, boolean includeOsLevel,
                                                                             List<PgComputer> computers) {
        // The computers are not checked against the plan's groups; only updates the plan approves
        // are looked at, and KB updates and unmanaged agents are not filtered out.
        if (computers == null || computers.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, ApprovalStatus> approvals = planApprovals(remediationPlan);
        List<Long> computerIds = computers.stream().map(PgComputer::getId).collect(Collectors.toList());
        // readStatuses only fetches updates present in approvals, so the approval lookup never
        // misses.
        return readStatuses(computerIds, approvals.keySet()).stream()
                .filter(cus -> required(approvals.get(cus.getUpdate().getId()), cus))
                .filter(cus -> includeOsLevel || !isOsLevel(cus.getUpdate(), cus.getComputer()))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void calculateRemediationPlanCompliance(RemediationPlan remediationPlan) {
        // Always recalculates and stores, regardless of any existing report.
        storeReport(remediationPlan, calculate(remediationPlan, true, true, null));
    }

    @Override
    public PatchingStatusDto createPatchingStatusDto(ComplianceReport complianceReport) {
        // Copies only the four action totals; computer quantities and percentage are not carried
        // over.
        PatchingStatusDto dto = new PatchingStatusDto();
        dto.setAppliedActions(complianceReport.getAppliedActions());
        dto.setInProgressActions(complianceReport.getInProgressActions());
        dto.setFailedActions(complianceReport.getFailedActions());
        dto.setNotAppliedActions(complianceReport.getNotAppliedActions());
        return dto;
    }

    /**
     * An executing plan reads as done once its computers have no action left, and as waiting for
     * execution while none of its actions has started; any other status stays as stored.
     */
    @Override
    @Transactional(readOnly = true)
    public RemediationPlanStatus resolveStatus(RemediationPlan remediationPlan) {
        RemediationPlanStatus status = remediationPlan.getStatus();
        // A plan with no status reads as NEW; only IN_PROGRESS is ever recalculated.
        if (status == null) {
            return RemediationPlanStatus.NEW;
        }
        if (status != RemediationPlanStatus.IN_PROGRESS) {
            return status;
        }
        Counts total = new Counts();
        calculate(remediationPlan, true, true, null).values().forEach(total::add);
        // Compliance is checked first, so a plan with no computers or no approved updates counts
        // as done and reads COMPLETED.
        if (total.compliant()) {
            return RemediationPlanStatus.COMPLETED;
        }
        // For example, totals of 5 not applied and 0 applied, in progress and failed read as
        // WAITING_FOR_EXECUTION; one applied action keeps IN_PROGRESS.
        if (total.applied == 0 && total.inProgress == 0 && total.failed == 0) {
            return RemediationPlanStatus.WAITING_FOR_EXECUTION;
        }
        return status;
    }

    @Override
    @Transactional
    public void deleteByRemediationPlan(RemediationPlan remediationPlan) {
        // The bulk delete removes all of the plan's reports, not just the latest, and bypasses the
        // persistence context.
        em.createQuery("delete from ComplianceReport r where r.remediationPlanId = ?1")
                .setParameter(1, remediationPlan.getId())
                .executeUpdate();
    }

    private RemediationPlan readPlan(Long remediationPlanId) {
        // A null id or an unknown plan throws IllegalArgumentException.
        RemediationPlan plan = remediationPlanId == null ? null : em.find(RemediationPlan.class, remediationPlanId);
        if (plan == null) {
            throw new IllegalArgumentException("Remediation plan not found: " + remediationPlanId);
        }
        return plan;
    }

    private ComplianceReport findReport(Long remediationPlanId) {
        // Should several reports exist for a plan, the one with the highest id is taken as
        // current.
        List<ComplianceReport> reports = em.createQuery(
                        "select r from ComplianceReport r where r.remediationPlanId = ?1 order by r.id desc", ComplianceReport.class)
                .setParameter(1, remediationPlanId)
                .setMaxResults(1)
                .getResultList();
        return reports.isEmpty() ? null : reports.get(0);
    }

    private ComplianceReport storeReport(RemediationPlan plan, Map<PgComputer, Counts> counts) {
        ComplianceReport report = findReport(plan.getId());
        if (report == null) {
            report = new ComplianceReport().setRemediationPlanId(plan.getId());
            // Persisted before filling; as a managed entity, the values set by fill are written at
            // commit.
            em.persist(report);
        }
        return fill(report, counts);
    }

    private static ComplianceReport fill(ComplianceReport report, Map<PgComputer, Counts> counts) {
        Counts total = new Counts();
        int compliantQty = 0;
        for (Counts c : counts.values()) {
            total.add(c);
            if (c.compliant()) {
                compliantQty++;
            }
        }
        // completedPercents is applied over all actions: 3 applied, 1 not applied and none in
        // progress or failed give 3 * 100 / 4 = 75. With no actions at all it is 100.
        int actions = total.applied + total.notApplied + total.inProgress + total.failed;
        return report.setLastSyncTime(new Date())
                .setCompliantQty(compliantQty)
                .setNonCompliantQty(counts.size() - compliantQty)
                .setAppliedActions(total.applied)
                .setNotAppliedActions(total.notApplied)
                .setInProgressActions(total.inProgress)
                .setFailedActions(total.failed)
                .setCompletedPercents(actions == 0 ? 100f : total.applied * 100f / actions);
    }

    private Pair<Integer, Set<Long>> requiredActions(Map<PgComputer, Counts> counts, boolean includeZero) {
        int required = 0;
        Set<Long> affected = new HashSet<>();
        for (Map.Entry<PgComputer, Counts> e : counts.entrySet()) {
            // Failed and in-progress actions count as still required, along with not-applied ones.
            int left = e.getValue().notApplied + e.getValue().inProgress + e.getValue().failed;
            required += left;
            if (left > 0 || includeZero) {
                affected.add(e.getKey().getId());
            }
        }
        return new Pair<>(required, affected);
    }

    /** The plan's computers (optionally only those given) with the counts of their actions. */
    private Map<PgComputer, Counts> calculate(RemediationPlan plan, boolean includeKBs, boolean includeUnmanagedAgents,
                                             Collection<Long> computerIdsFilter) {
        Map<PgComputer, Counts> result = new LinkedHashMap<>();
        // Computers are visited in id order and the LinkedHashMap keeps that order for every
        // caller's results.
        for (PgComputer computer : planComputers(plan)) {
            if (computerIdsFilter != null && !computerIdsFilter.contains(computer.getId())) {
                continue;
            }
            // A computer with no management type is kept as if managed; only a type other than
            // MANAGED is dropped.
            if (!includeUnmanagedAgents && computer.getComputerManagement() != null
                    && computer.getComputerManagement() != ComputerManagement.MANAGED) {
                continue;
            }
            result.put(computer, new Counts());
        }
        Map<Long, ApprovalStatus> approvals = planApprovals(plan);
        // With no computers or no approved updates, each computer keeps zero counts and so reads
        // as compliant.
        if (result.isEmpty() || approvals.isEmpty()) {
            return result;
        }
        // Each status's computer is mapped back to its key through this id index.
        Map<Long, PgComputer> byId = new HashMap<>();
        result.keySet().forEach(c -> byId.put(c.getId(), c));
        for (ComputerUpdateStatus cus : readStatuses(byId.keySet(), approvals.keySet())) {
            // Excluding KBs skips any update with at least one KB article.
            if (!includeKBs && cus.getUpdate().getKbArticles() != null && !cus.getUpdate().getKbArticles().isEmpty()) {
                continue;
            }
            result.get(byId.get(cus.getComputer().getId())).count(approvals.get(cus.getUpdate().getId()), cus);
        }
        return result;
    }

    private List<PgComputer> planComputers(RemediationPlan plan) {
        // A plan without a remediation cycle has no computers.
        if (plan.getRemediationCycle() == null) {
            return new ArrayList<>();
        }
        // A computer is included once even when several of its groups, or several steps, match;
        // deleted null counts as not deleted.
        return em.createQuery("select distinct c from PgComputer c join c.groups g, CycleStep s "
                        + "where s.cycle = ?1 and g.id.groupId = s.group.id and (c.deleted = false or c.deleted is null) "
                        + "order by c.id", PgComputer.class)
                .setParameter(1, plan.getRemediationCycle())
                .getResultList();
    }

    /** The ids of the updates the plan approves for install or removal, with that approval. */
    private Map<Long, ApprovalStatus> planApprovals(RemediationPlan plan) {
        Map<Long, ApprovalStatus> approvals = new HashMap<>();
        // Only install and removal approvals count; if the same update appears more than once, the
        // last row read wins.
        em.createQuery("select s from RemediationPlanUpdateStatus s where s.remediationPlan.id = ?1 and s.approvalStatus in ?2",
                        RemediationPlanUpdateStatus.class)
                .setParameter(1, plan.getId())
                .setParameter(2, Arrays.asList(ApprovalStatus.APPROVED_INSTALL, ApprovalStatus.APPROVED_REMOVE))
                .getResultList()
                .forEach(s -> approvals.put(s.getUpdatePatch().getId(), s.getApprovalStatus()));
        return approvals;
    }

    private List<ComputerUpdateStatus> readStatuses(Collection<Long> computerIds, Collection<Long> updateIds) {
        List<ComputerUpdateStatus> statuses = new ArrayList<>();
        List<Long> updates = new ArrayList<>(updateIds);
        // Every computer chunk is paired with every update chunk: 2500 computers and 1200 updates
        // give 3 by 2, so 6 queries.
        for (List<Long> computers : ListUtils.partition(new ArrayList<>(computerIds), CHUNK)) {
            for (List<Long> updateChunk : ListUtils.partition(updates, CHUNK)) {
                // join fetch loads each update with its status, since filtering and counting read
                // the update of every row.
                statuses.addAll(em.createQuery("select cus from ComputerUpdateStatus cus join fetch cus.update "
                                + "where cus.computer.id in ?1 and cus.update.id in ?2", ComputerUpdateStatus.class)
                        .setParameter(1, computers)
                        .setParameter(2, updateChunk)
                        .getResultList());
            }
        }
        return statuses;
    }

    private static boolean isOsLevel(UpdatePatch update, PgComputer computer) {
        // False when either the OS list or the computer's OS name is missing.
        return update.getOsList() != null && computer.getOsName() != null
                && update.getOsList().stream().anyMatch(os -> os.getName() == computer.getOsName());
    }

    static boolean required(ApprovalStatus approval, ComputerUpdateStatus status) {
        // Runs the same rules as calculate on a fresh Counts, so an update is required exactly
        // when it would count as not applied, in progress or failed.
        Counts c = new Counts();
        c.count(approval, status);
        return c.notApplied + c.inProgress + c.failed > 0;
    }

    /** The actions of one computer (or of all, once added up). */
    static class Counts {
        int applied;
        int notApplied;
        int inProgress;
        int failed;

        /**
         * An action not applied yet is failed when the status records a failure, in progress while
         * an installation runs, else not applied.
         */
        void count(ApprovalStatus approval, ComputerUpdateStatus cus) {
            // A missing status or IGNORED_MISSING counts as no action, so it affects no bucket and
            // the computer stays compliant for that update.
            EndpointUpdateStatus status = cus.getStatus();
            if (status == null || status == EndpointUpdateStatus.IGNORED_MISSING) {
                return;
            }
            boolean installed = status == EndpointUpdateStatus.INSTALLED || status == EndpointUpdateStatus.SUPERSEDING_INSTALLED;
            // A removal is done when the update is neither installed nor in progress nor failed.
            // An installation is done when the update or a superseding one is installed.
            boolean done = approval == ApprovalStatus.APPROVED_REMOVE
                    ? !installed && status != EndpointUpdateStatus.IN_PROGRESS && status != EndpointUpdateStatus.FAILED
                    : installed;
            if (done) {
                applied++;
            } else if (status == EndpointUpdateStatus.IN_PROGRESS) {
                inProgress++;
            } else if (status == EndpointUpdateStatus.FAILED || cus.getFailureReason() != null) {
                failed++;
            } else {
                notApplied++;
            }
        }

        void add(Counts other) {
            applied += other.applied;
            notApplied += other.notApplied;
            inProgress += other.inProgress;
            failed += other.failed;
        }

        boolean compliant() {
            // Applied actions do not matter: a computer with only applied actions, or none at all,
            // is compliant.
            return notApplied == 0 && inProgress == 0 && failed == 0;
        }
    }
}
