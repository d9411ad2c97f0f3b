/*
 * Keeps each computer's compliance rows in step with its update statuses, inside container-managed
 * transactions. calculateCompliance is the central step: it loads the computer's statuses,
 * existing rows and current suspension, keeps or creates one overall row and one row per running
 * plan, removes surplus rows, and lets fill compute the counters. updateComputerCompliance and
 * markStatusesAsFailure change statuses first and then call calculateCompliance, and the event
 * hooks call it directly. The search methods add a type ALL filter on top of the query built by
 * MongoStyleCommonQueries.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.InstallId;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.MongoStyleCommonQueries;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.ComputerManagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-computer compliance: one row of type ALL over every update the computer reports, and one
 * row of type RP for each running remediation plan whose groups hold the computer, over that
 * plan's install-approved updates.
 */
@Service
@Transactional
public class ComputerComplianceServiceImpl implements ComputerComplianceService {

    private static final Logger log = LoggerFactory.getLogger(ComputerComplianceServiceImpl.class);

    /**
     * Statuses that fill counts as installed and that findPatchByComputerIdAndRemediationPlan
     * leaves out of a computer's open updates.
     */
    private static final Set<EndpointUpdateStatus> INSTALLED = EnumSet.of(
            EndpointUpdateStatus.INSTALLED, EndpointUpdateStatus.SUPERSEDING_INSTALLED);
    /**
     * Statuses that fill counts as not installed, provided they carry no failure reason.
     */
    private static final Set<EndpointUpdateStatus> MISSING = EnumSet.of(
            EndpointUpdateStatus.MISSING, EndpointUpdateStatus.VP_MISSING);

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private QueryEngineService queryEngine;
    @Autowired
    private MongoStyleCommonQueries commonQueries;
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    // ---------------------------------------------------------------- used by the jobs

    @Override
    public void calculateCompliance(Long computerId) {
        // An unknown id leaves everything unchanged; no row is created.
        PgComputer computer = em.find(PgComputer.class, computerId);
        if (computer != null) {
            calculateCompliance(computer);
        }
    }

    @Override
    public void calculateCompliance(PgComputer computer) {
        // A detached computer is reloaded, so that its lazy relations can be read and the queries
        // receive a managed entity. A computer that no longer exists is skipped.
        PgComputer c = em.contains(computer) ? computer : em.find(PgComputer.class, computer.getId());
        if (c == null) {
            return;
        }
        // The join fetch loads each status's update in the same query, so fill and the plan filter
        // below can read getUpdate() without further loads.
        List<ComputerUpdateStatus> statuses = em.createQuery("select s from ComputerUpdateStatus s join fetch s.update "
                + "where s.computer = :c", ComputerUpdateStatus.class).setParameter("c", c).getResultList();
        // Ordering by id makes the oldest row of each kind the one that is kept.
        List<ComputerCompliance> existing = em.createQuery("select cc from ComputerCompliance cc where cc.computer = :c "
                + "order by cc.id", ComputerCompliance.class).setParameter("c", c).getResultList();
        // Computed once with a single clock reading and written into every row of this computer.
        int suspension = resolveSuspension(c, new Date());

        // the overall row; duplicates left by earlier runs are removed
        List<ComputerCompliance> all = existing.stream().filter(cc -> cc.getType() != ComputerComplianceType.RP)
                .collect(Collectors.toList());
        // Every row whose type is not RP is a candidate. For example, rows 3 and 7 leave row 3 as
        // the overall row and remove row 7.
        ComputerCompliance overall = all.isEmpty() ? newRow(c, null, ComputerComplianceType.ALL) : all.get(0);
        all.stream().skip(1).forEach(em::remove);
        fill(overall, statuses, suspension);

        // one row per running plan that holds the computer
        Map<Long, ComputerCompliance> rpRows = new HashMap<>();
        // putIfAbsent returns the row already stored for the plan, so a second row for the same
        // plan is removed. For example, rows 10 and 12 for plan 5 keep 10 and remove 12. Rows with
        // no plan are removed as well.
        existing.stream().filter(cc -> cc.getType() == ComputerComplianceType.RP).forEach(cc -> {
            if (cc.getRemediationPlan() == null || rpRows.putIfAbsent(cc.getRemediationPlan().getId(), cc) != null) {
                em.remove(cc);
            }
        });
        for (RemediationPlan rp : runningPlansOf(c)) {
            // Ids of the plan's updates that are approved for install; only statuses of these
            // updates feed the plan's row.
            Set<Long> planUpdates = new java.util.HashSet<>(em.createQuery("select s.updatePatch.id from RemediationPlanUpdateStatus s "
                            + "where s.remediationPlan = :rp and s.approvalStatus = :a", Long.class)
                    .setParameter("rp", rp).setParameter("a", ApprovalStatus.APPROVED_INSTALL).getResultList());
            // Taking the row out of the map means that the rows still left after the loop belong
            // to plans that are no longer running or no longer target the computer's groups.
            ComputerCompliance row = rpRows.remove(rp.getId());
            if (row == null) {
                row = newRow(c, rp, ComputerComplianceType.RP);
            }
            // Plan updates that the computer does not report add nothing to any counter.
            fill(row, statuses.stream().filter(s -> planUpdates.contains(s.getUpdate().getId())).collect(Collectors.toList()), suspension);
        }
        rpRows.values().forEach(em::remove);
    }

    private ComputerCompliance newRow(PgComputer c, RemediationPlan rp, ComputerComplianceType type) {
        // Persisted at once, so the row is managed and is included in the flush at commit like the
        // rows that are reused.
        ComputerCompliance cc = new ComputerCompliance().initCountersWithZero().setComputer(c).setRemediationPlan(rp).setType(type);
        em.persist(cc);
        return cc;
    }

    /**
     * Counters: installed (installed or superseded by an installed one), not installed (missing),
     * limited (missing but ignored by a patch limitation rule), failed (not installed with a failure
     * reason); cvss is the highest score among the updates still to be installed.
     */
    static void fill(ComputerCompliance cc, Collection<ComputerUpdateStatus> statuses, int suspension) {
        // The order of the checks matters. INSTALLED wins, then IGNORED_MISSING counts as limited
        // even when it has a failure reason, and any other status with a failure reason counts as
        // failed rather than missing. A status matching none of these is neither counted nor open.
        // For example, INSTALLED, VP_MISSING with score 7.5, MISSING with a failure and score 9.1,
        // and IGNORED_MISSING with score 10 give installed 1, missing 1, failed 1, limited 1 and
        // cvss 9.1.
        int installed = 0, missing = 0, limited = 0, failed = 0;
        float cvss = 0f;
        List<ComputerUpdateStatus> open = new ArrayList<>();
        for (ComputerUpdateStatus s : statuses) {
            EndpointUpdateStatus st = s.getStatus();
            if (INSTALLED.contains(st)) {
                installed++;
                continue;
            }
            if (st == EndpointUpdateStatus.IGNORED_MISSING) {
                limited++;
                continue;
            }
            if (s.getFailureReason() != null) {
                failed++;
            } else if (MISSING.contains(st)) {
                missing++;
            } else {
                continue;
            }
            open.add(s);
            // Only open statuses feed cvss; a missing update or score is skipped, so cvss stays 0
            // when no open update has a score.
            Float score = s.getUpdate() == null ? null : s.getUpdate().getScore();
            if (score != null && score > cvss) {
                cvss = score;
            }
        }
        // lastSyncTime moves on every recalculation, even when no counter changes.
        cc.setInstalledCount(installed).setNotInstalledCount(missing).setNotInstalledLimitedCount(limited).setFailedCount(failed)
                .setCvss(cvss).setSuspension(suspension).setUpdateStatuses(open).setLastSyncTime(new Date());
    }

    /** 1 while the computer is suspended: between its dates, or for maintenances it still skips. */
    static int resolveSuspension(PgComputer c, Date now) {
        ComputerSuspension s = c.getSuspension();
        if (s == null) {
            return 0;
        }
        // SKIP_NEXT ignores the dates: the computer counts as suspended while the quantity is
        // above zero, and a null quantity counts as zero.
        if (s.getType() == SuspensionType.SKIP_NEXT) {
            return s.getSkipNextMaintenanceQty() != null && s.getSkipNextMaintenanceQty() > 0 ? 1 : 0;
        }
        // A half-open window: now equal to fromDate counts as started, and now equal to toDate
        // counts as ended. A null bound leaves that side open, so two null dates mean suspended.
        boolean started = s.getFromDate() == null || !now.before(s.getFromDate());
        boolean notEnded = s.getToDate() == null || now.before(s.getToDate());
        return started && notEnded ? 1 : 0;
    }

    private List<RemediationPlan> runningPlansOf(PgComputer c) {
        // A computer without groups cannot be targeted by any plan, and returning early also
        // avoids an empty IN list.
        if (c.getGroups() == null || c.getGroups().isEmpty()) {
            return Collections.emptyList();
        }
        // A plan matches when any step of its cycle targets one of the computer's groups; distinct
        // is needed because several steps can match. Archived plans and plans in a final status
        // are excluded.
        return em.createQuery("select distinct rp from RemediationPlan rp join rp.remediationCycle cy join cy.steps s "
                        + "where s.group in :groups and rp.archived = false and rp.status not in :final", RemediationPlan.class)
                .setParameter("groups", c.getGroups())
                .setParameter("final", EnumSet.of(RemediationPlanStatus.COMPLETED, RemediationPlanStatus.CANCELLED,
                        RemediationPlanStatus.AUTO_CANCELLED, RemediationPlanStatus.REJECTED))
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> returnEndpointIds(Filter filter) {
        // Returns the distinct endpoint server ids of the matching rows in first-seen order,
        // skipping rows without a computer or a server; a filter matching both kinds of row for a
        // computer still yields that server once.
        return queryEngine.toTypedQuery(ComputerCompliance.class, filter).getResultList().stream()
                .map(ComputerCompliance::getComputer).filter(Objects::nonNull)
                .map(PgComputer::getEndpointServer).filter(Objects::nonNull)
                .map(es -> es.getId()).distinct().collect(Collectors.toList());
    }

    /** Overall rows of managed, not deleted computers. */
    @Override
    @Transactional(readOnly = true)
    public SearchResult<ComputerCompliance> search(JsonQuery q) {
        commonQueries.buildSearchComputersQuery(q, true);
        // Restricting to ALL gives one row per computer; plan rows would otherwise repeat the same
        // computers.
        q.getFilter().addSubQueries(mongoStyleQueryUtil.equalsTo("type", ComputerComplianceType.ALL.name()));
        return queryEngine.executeQuery(ComputerCompliance.class, q);
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<ComputerCompliance> searchInclUnmanaged(JsonQuery q, String osFamily) {
        // Differs from search only in the flag passed to the common query builder and in the
        // optional osFamily filter, which is compared with the enum constant's name through the
        // osFamily search field. A null or empty family adds no filter.
        commonQueries.buildSearchComputersQuery(q, false);
        q.getFilter().addSubQueries(mongoStyleQueryUtil.equalsTo("type", ComputerComplianceType.ALL.name()));
        if (StringUtils.isNotEmpty(osFamily)) {
            q.getFilter().addSubQueries(mongoStyleQueryUtil.equalsTo("osFamily", osFamily));
        }
        return queryEngine.executeQuery(ComputerCompliance.class, q);
    }

    @Override
    @Transactional(readOnly = true)
    public ComputerCompliance read(Long id) {
        // Returns null when no row has this id.
        return em.find(ComputerCompliance.class, id);
    }

    /** The plan's install-approved updates that the computer still misses or failed. */
    @Override
    @Transactional(readOnly = true)
    public ComputerPatch findPatchByComputerIdAndRemediationPlan(Long computerId, Long remediationPlanId, String osFamily) {
        PgComputer c = em.find(PgComputer.class, computerId);
        // A family given but not matching the computer, including a computer with no family,
        // returns null just as an unknown computer does.
        if (c == null || (StringUtils.isNotEmpty(osFamily) && (c.getOsFamily() == null || !osFamily.equals(c.getOsFamily().name())))) {
            return null;
        }
        // The subquery limits the result to the computer's statuses for updates that the plan
        // approves for install.
        List<ComputerUpdateStatus> statuses = em.createQuery("select s from ComputerUpdateStatus s join fetch s.update u where "
                        + "s.computer.id = :c and u.id in (select r.updatePatch.id from RemediationPlanUpdateStatus r where "
                        + "r.remediationPlan.id = :rp and r.approvalStatus = :a)", ComputerUpdateStatus.class)
                .setParameter("c", computerId).setParameter("rp", remediationPlanId)
                .setParameter("a", ApprovalStatus.APPROVED_INSTALL).getResultList();
        ComputerPatch res = new ComputerPatch();
        res.setComputer(c);
        // Every status outside INSTALLED is kept here, including IGNORED_MISSING and statuses that
        // fill neither counts nor treats as open.
        res.setUpdatePatches(statuses.stream().filter(s -> !INSTALLED.contains(s.getStatus()))
                .map(ComputerUpdateStatus::getUpdate).collect(Collectors.toList()));
        boolean anyFailed = statuses.stream().anyMatch(s -> !INSTALLED.contains(s.getStatus()) && s.getFailureReason() != null);
        // No open update, including the case of no statuses at all, gives INSTALLED; any open
        // update with a failure reason gives FAILED; otherwise MISSING.
        res.setInstalledStatus(res.getUpdatePatches().isEmpty() ? EndpointUpdateStatus.INSTALLED.name()
                : anyFailed ? EndpointUpdateStatus.FAILED.name() : EndpointUpdateStatus.MISSING.name());
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    public ComputerCompliance findByComputerAndRemediationPlan(PgComputer computer, RemediationPlan remediationPlan) {
        // Ordering by id and taking one result returns the oldest row for the pair, or null when
        // there is none.
        List<ComputerCompliance> res = em.createQuery("select cc from ComputerCompliance cc where cc.computer = :c and "
                        + "cc.remediationPlan = :rp order by cc.id", ComputerCompliance.class)
                .setParameter("c", computer).setParameter("rp", remediationPlan).setMaxResults(1).getResultList();
        return res.isEmpty() ? null : res.get(0);
    }

    @Override
    public ComputerCompliance saveOrUpdate(ComputerCompliance compliance) {
        // A new row is persisted and returned itself; an existing one is merged and the managed
        // copy is returned, so callers must carry on with the return value.
        if (compliance.getId() == null) {
            em.persist(compliance);
            return compliance;
        }
        return em.merge(compliance);
    }

    /**
     * Applies a patching run's results to the computer's update statuses: installed results install
     * the update (and the updates it depends on), failures record their reason, removals make the
     * update missing again. Returns whether any status changed; the compliance is recalculated then.
     */
    @Override
    public boolean updateComputerCompliance(PatchExecutionResultDto apiRequest, PgComputer pgComputer, Collection<UpdatePatch> entities,
                                            Map<UpdatePatch, Set<UpdatePatch>> dependenciesMap) {
        // Without installation results nothing is touched and false is returned.
        if (apiRequest == null || apiRequest.getInstallationDtos() == null) {
            return false;
        }
        // Statuses indexed by update id; results for updates that the computer has no status for
        // are skipped below.
        Map<Long, ComputerUpdateStatus> byUpdate = new HashMap<>();
        em.createQuery("select s from ComputerUpdateStatus s join fetch s.update where s.computer = :c", ComputerUpdateStatus.class)
                .setParameter("c", pgComputer).getResultList().forEach(s -> byUpdate.put(s.getUpdate().getId(), s));
        Date now = new Date();
        boolean changed = false;
        for (PatchInstallationDto inst : apiRequest.getInstallationDtos()) {
            // Uses the first entity whose uid or any of whose install ids equals the reported
            // target id; a result that matches no entity is ignored.
            UpdatePatch up = entities.stream().filter(u -> matches(u, inst.getUpdateTargetId())).findFirst().orElse(null);
            if (up == null) {
                continue;
            }
            Set<UpdatePatch> targets = new java.util.LinkedHashSet<>();
            targets.add(up);
            // Dependencies are marked only for installed results; failures and removals change
            // only the reported update.
            if (dependenciesMap != null && dependenciesMap.get(up) != null
                    && ("installed".equals(inst.getStatus()) || "already_installed".equals(inst.getStatus()))) {
                targets.addAll(dependenciesMap.get(up));
            }
            for (UpdatePatch t : targets) {
                ComputerUpdateStatus cus = byUpdate.get(t.getId());
                if (cus == null) {
                    continue;
                }
                // The transaction id is written only to the reported update, not to its
                // dependencies. The compound |= always calls apply, so every target is updated
                // even after a change has already been seen.
                changed |= apply(cus, inst.getStatus(), t == up ? inst.getTransactionId() : null, now);
            }
        }
        // Recalculates once after all results are applied, and only when at least one status
        // changed.
        if (changed) {
            calculateCompliance(pgComputer);
        }
        return changed;
    }

    private static boolean matches(UpdatePatch u, String targetId) {
        if (targetId == null) {
            return false;
        }
        // A null target id never matches; otherwise the update uid or any of the update's install
        // ids must equal it.
        return targetId.equals(u.getUpdateUid()) || u.getInstallId().stream().map(InstallId::getInstallId).anyMatch(targetId::equals);
    }

    /** Applies one result text of the patching script; returns whether the status changed. */
    static boolean apply(ComputerUpdateStatus cus, String result, String transactionId, Date now) {
        EndpointUpdateStatus before = cus.getStatus();
        EndpointUpdateFailureReason reasonBefore = cus.getFailureReason();
        // A null result becomes the empty string and, like any unrecognised text, falls to the
        // UNKNOWN failure.
        switch (result == null ? "" : result) {
            case "installed":
            case "already_installed":
                // Only install results move lastTimeInstallChanged; removal results leave it as it
                // was.
                cus.setNotFailedStatus(EndpointUpdateStatus.INSTALLED).setLastTimeInstallChanged(now);
                break;
            case "removed":
            case "already_removed":
                cus.setNotFailedStatus(EndpointUpdateStatus.MISSING);
                break;
            case "install_fail":
                cus.setFailure(EndpointUpdateFailureReason.INSTALL_FAILED).setLastTimeFailureChanged(now);
                break;
            case "download_fail":
                cus.setFailure(EndpointUpdateFailureReason.DOWNLOAD_FAILED).setLastTimeFailureChanged(now);
                break;
            case "removal_fail":
                cus.setFailure(EndpointUpdateFailureReason.REMOVE_FAILED).setLastTimeFailureChanged(now);
                break;
            case "removal_mismatch":
                cus.setFailure(EndpointUpdateFailureReason.REMOVE_MISMATCH).setLastTimeFailureChanged(now);
                break;
            case "timeout":
                cus.setFailure(EndpointUpdateFailureReason.TIMEOUT).setLastTimeFailureChanged(now);
                break;
            default:
                cus.setFailure(EndpointUpdateFailureReason.UNKNOWN).setLastTimeFailureChanged(now);
        }
        if (transactionId != null) {
            cus.setTransactionId(transactionId);
        }
        // A change means a different status or failure reason. Repeating the same failure records
        // a new failure time but returns false, and so does a new transaction id on its own;
        // lastTimeChanged moves only on a real change.
        boolean changed = before != cus.getStatus() || reasonBefore != cus.getFailureReason();
        if (changed) {
            cus.setLastTimeChanged(now);
        }
        return changed;
    }

    /**
     * Every listed status failed with the reason; an update that was approved for removal and is
     * installed stays installed, so only its failure is recorded.
     */
    @Override
    public void markStatusesAsFailure(Map<ComputerUpdateStatus, ApprovalStatus> endpointStatuses,
                                      EndpointUpdateFailureReason endpointUpdateFailureReason) {
        Date now = new Date();
        Set<PgComputer> computers = new java.util.LinkedHashSet<>();
        endpointStatuses.forEach((cus, approval) -> {
            // A detached status that has an id is merged and the managed copy is changed; a status
            // with no id is changed as given.
            ComputerUpdateStatus s = em.contains(cus) || cus.getId() == null ? cus : em.merge(cus);
            // A null reason is stored as UNKNOWN. Unlike apply, lastTimeChanged is set whether or
            // not anything differed.
            s.setFailure(endpointUpdateFailureReason == null ? EndpointUpdateFailureReason.UNKNOWN : endpointUpdateFailureReason)
                    .setLastTimeFailureChanged(now).setLastTimeChanged(now);
            if (s.getComputer() != null) {
                computers.add(s.getComputer());
            }
        });
        // The set recalculates each affected computer once, in first-seen order, after all
        // statuses have been marked.
        computers.forEach(this::calculateCompliance);
    }

    @Override
    public void processComputersMaintenanceWindowChange(List<PgComputer> computersToUpdate) {
        // Each computer is fully recalculated: rows are reconciled and the counters and suspension
        // are rewritten.
        computersToUpdate.forEach(this::calculateCompliance);
    }

    @Override
    public void processComputersGroupChange(List<PgComputer> pgComputers) {
        pgComputers.forEach(this::calculateCompliance);
    }

    @Override
    public void onComputerNew(PgComputer computer) {
        calculateCompliance(computer);
    }

    @Override
    public void onSuspensionConditionChanged(PgComputer pgComputer) {
        calculateCompliance(pgComputer);
    }

    @Override
    public void onComputersAdd(List<PgComputer> pgComputers) {
        pgComputers.forEach(this::calculateCompliance);
    }

    @Override
    public void onComputersDelete(List<PgComputer> computers) {
        // A null or empty list removes nothing.
        if (computers == null || computers.isEmpty()) {
            return;
        }
        // Computers without an id are dropped, and if none remain no query is run.
        List<Long> ids = computers.stream().map(PgComputer::getId).filter(Objects::nonNull).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        // Removes every row of these computers, the overall row and the plan rows alike.
        em.createQuery("select cc from ComputerCompliance cc where cc.computer.id in :ids", ComputerCompliance.class)
                .setParameter("ids", ids).getResultList().forEach(em::remove);
    }

    /** Drops the compliance of computers in the given management state that no vulnerability parser reports. */
    @Override
    public void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement) {
        // "is empty" selects computers whose parsers collection holds no element.
        List<PgComputer> computers = em.createQuery("select c from PgComputer c where c.computerManagement = :m "
                + "and c.parsers is empty", PgComputer.class).setParameter("m", computerManagement).getResultList();
        log.debug("Deleting compliance of {} {} computers without parsers", computers.size(), computerManagement);
        onComputersDelete(computers);
    }

    @Override
    public void forceComplianceCalcByProperty(List<PgComputer> computers) {
        computers.forEach(this::calculateCompliance);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatus> findByInstallIdLike(String installId) {
        // A null or empty id returns an empty list rather than a pattern that would match every
        // status.
        if (StringUtils.isEmpty(installId)) {
            return new ArrayList<>();
        }
        // Substring match on the stored install id; the input is not escaped, so any % or _ in it
        // acts as a wildcard.
        return em.createQuery("select s from ComputerUpdateStatus s join fetch s.update where s.installId like :p",
                ComputerUpdateStatus.class).setParameter("p", "%" + installId + "%").getResultList();
    }
}
