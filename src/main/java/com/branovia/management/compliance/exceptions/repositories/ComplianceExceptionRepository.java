/*
 * Spring Data JPA repository for compliance exceptions. Most of its methods are paged JPQL finders
 * that pick exceptions for listing, for auto-remediation runs and for retry bookkeeping, and two
 * are bulk modifying statements. The remediation finders share one shape: an exception qualifies
 * either as open and unresolved on an enabled, auto-remediable rule, or as a failed remediation
 * whose next attempt date has arrived. The scheduled-rule variants also join the rule scheduler's
 * time frames and test them against a day of week and a minute of the day that the caller
 * supplies.
 */
package com.branovia.management.compliance.exceptions.repositories;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceRuleChangeType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.time.DayOfWeek;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ComplianceExceptionRepository extends JpaRepository<ComplianceException, Long>
{
    /**
     * Get all compliance exceptions that have an endpoint and an enabled rule.
     * 
     * @param notStatus
     *            status status to filter out
     * @param pageable
     *            page and sort request
     * @return page with exceptions
     */
    @Query("select e from ComplianceException e where e.status <> ?1 and e.endpoint is not null and (e.rule is not null and e.rule.enabled = true)")
    Page<ComplianceException> findByStatusNot(ComplianceExceptionStatus notStatus, Pageable pageable);

    /**
     * Get all compliance exceptions that have an endpoint and an enabled rule and filter out given list of endpoints.
     * 
     * @param notStatus
     *            status status to filter out
     * @param endpointDeleted
     *            list of endpoints for filtering out from results
     * @param pageable
     *            page and sort request
     * @return page with exceptions
     */
    @Query("select e from ComplianceException e where e.status <> ?1 and e.endpoint is not null and e.endpoint.id not in ?2 and (e.rule is not null and e.rule.enabled = true)")
    Page<ComplianceException> findByStatusNot(ComplianceExceptionStatus notStatus, List<Long> endpointDeleted, Pageable pageable);

    /**
     * Derived query that excludes the given status and keeps only exceptions bound to exactly this
     * rule; the rule's enabled flag is not checked here.
     */
    Page<ComplianceException> findByStatusNotAndRule(ComplianceExceptionStatus notStatus, ComplianceRule rule, Pageable pageable);

    /**
     * Derived query that excludes the given status and keeps exceptions whose rule has enabled =
     * false.
     */
    Page<ComplianceException> findByStatusNotAndRuleEnabledFalse(ComplianceExceptionStatus notStatus, Pageable pageable);

    /**
     * Derived query that excludes the given status and keeps only exceptions on the given
     * endpoint.
     */
    Page<ComplianceException> findByStatusNotAndEndpoint(ComplianceExceptionStatus notStatus, EndpointServer endpoint, Pageable pageable);

    /**
     * Paths through rule.agentPackage.agent act as inner joins, so exceptions without a rule never
     * match. The single-value return means the caller expects at most one non-closed match per
     * endpoint and tool name, and gets null when nothing matches.
     */
    @Query("select e.severity from ComplianceException e where e.endpoint.id = ?1 and e.status <> com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.CLOSED and e.rule.agentPackage.agent.name = ?2")
    ComplianceSeverity findSeverityOfNonClosedExceptionByEndpointAndToolName(Long endpointId, String toolName);

    /**
     * The varargs ids are bound as the IN list for the endpoint id, and the status parameter is
     * excluded.
     */
    @Query("select e from ComplianceException e where e.status <> ?1 and e.endpoint.id in ?2")
    List<ComplianceException> findByStatusNotAndEndpointIdIn(ComplianceExceptionStatus notStatus, Long... ids);

    /**
     * The varargs ids are bound as the IN list. Ids that match nothing are simply absent from the
     * result.
     */
    @Query("select e from ComplianceException e where e.id in ?1")
    List<ComplianceException> findByIdsIn(Long... ids);

    /**
     * Only rules without a scheduler qualify. An exception matches in two ways: it has the given
     * status, is UNRESOLVED and its rule is auto-remediable and enabled; or it is
     * REMEDIATION_FAILED with a nextAttemptDate at or before ?2. The second branch checks neither
     * status nor rule flags.
     */
    @Query("select e from ComplianceException e where e.rule.scheduler is null and e.type in ?3 and ((e.status = ?1 and e.resolution = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.UNRESOLVED and e.rule.autoRemediable = true and e.rule.enabled = true) or (e.resolution = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.REMEDIATION_FAILED and e.failureDetails.nextAttemptDate is not null and e.failureDetails.nextAttemptDate <= ?2))")
    public Page<ComplianceException> findByStatusAndResolutionIsUnresolvedAndRuleAutoRemediableTrue(ComplianceExceptionStatus status,
            Date nextAttemptDate, Set<ComplianceExceptionType> types, Pageable pageable);

    /**
     * Frame bounds become minutes of the day and are compared inclusively. For example, a frame
     * from 08:30 to 17:00 gives 510 to 1020, so a minuteOfDay of 600 on the frame's weekday
     * matches. The inner join drops rules without frames, and distinct removes duplicates when
     * several frames match.
     */
    @Query("select distinct(e) from ComplianceException e join e.rule.scheduler.timeFrames frames where e.rule = ?1 and e.type in ?5 and frames.dayOfWeek = ?3 and (frames.startHour * 60 + frames.startMin) <= ?4 and (frames.endHour * 60 + frames.endMin) >= ?4 and ((e.status =  com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.OPEN and e.resolution in (com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.UNRESOLVED, com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.SCHEDULED) and e.rule.autoRemediable = true and e.rule.enabled = true) or (e.resolution = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.REMEDIATION_FAILED and e.failureDetails.nextAttemptDate is not null and e.failureDetails.nextAttemptDate <= ?2))")
    public Page<ComplianceException> findForScheduledRuleAllTypes(ComplianceRule rule, Date nextAttemptDate, DayOfWeek dayOfWeek,
            int minuteOfDay, Set<ComplianceExceptionType> types, Pageable pageable);

    /**
     * The time window only applies when the scheduler's type equals the exception's type.
     * Exceptions of any other type pass whatever the day or minute, but they still need at least
     * one frame because of the inner join. The status and resolution branches are the same as in
     * findForScheduledRuleAllTypes.
     */
    @Query("select distinct(e) from ComplianceException e join e.rule.scheduler.timeFrames frames where e.rule = ?1 and e.type in ?5 and ((e.rule.scheduler.type <> e.type) or (e.rule.scheduler.type = e.type and e.rule.scheduler.type = e.type and frames.dayOfWeek = ?3 and (frames.startHour * 60 + frames.startMin) <= ?4 and (frames.endHour * 60 + frames.endMin) >= ?4)) and ((e.status =  com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.OPEN and e.resolution in (com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.UNRESOLVED, com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.SCHEDULED) and e.rule.autoRemediable = true and e.rule.enabled = true) or (e.resolution = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.REMEDIATION_FAILED and e.failureDetails.nextAttemptDate is not null and e.failureDetails.nextAttemptDate <= ?2))")
    public Page<ComplianceException> findForScheduledRuleSpecificType(ComplianceRule rule, Date nextAttemptDate, DayOfWeek dayOfWeek,
            int minuteOfDay, Set<ComplianceExceptionType> types, Pageable pageable);

    /**
     * Joins the exception's activity tasks and their items, keeping only items on the exception's
     * own endpoint whose status is in ?2. Distinct collapses the rows produced when several items
     * match, and exceptions already marked pendingRemediation are skipped.
     */
    @Query("select distinct(e) from ComplianceException e join e.activity.tasks t join t.items i where e.status = ?1 and i.status in ?2 and i.vm.id = e.endpoint.id and e.failureDetails.pendingRemediation = false")
    public Page<ComplianceException> findByStatusAndActivityTasksStatusAndFailureDetailsPendingRemediationFalse(
            ComplianceExceptionStatus status, AgentTaskItemStatus[] itemStatuses, Pageable pageable);

    /**
     * Derived query on status, resolution and the rule's lastChange containing the given change
     * type. The parameter names do not restrict which values callers pass.
     */
    public Page<ComplianceException> findByStatusAndResolutionAndRuleLastChangeContaining(ComplianceExceptionStatus status,
            ComplianceExceptionResolution remediationFailed, ComplianceRuleChangeType retry, Pageable pageable);

    /**
     * JPQL bulk delete that returns the number of rows removed. It filters on openDate rather than
     * closeDate, skips the entity lifecycle and cascades, and needs an active transaction to run.
     */
    @Modifying
    @Query("DELETE FROM ComplianceException e where e.status = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.CLOSED and e.openDate < ?1")
    public int deleteOldClosedExceptions(Date openDateBefore);

    /**
     * Matches a frame when its weekday differs or the minute lies outside it. For example, a
     * Monday frame of 540 to 600 matches at Monday minute 700 because 700 > 600. Only OPEN,
     * UNRESOLVED exceptions on enabled, auto-remediable rules qualify, and there is no
     * failed-retry branch.
     */
    @Query("select distinct(e) from ComplianceException e join e.rule.scheduler.timeFrames frames where e.rule = ?1 and e.type in ?4 and (frames.dayOfWeek <> ?2 or (frames.startHour * 60 + frames.startMin) > ?3 or (frames.endHour * 60 + frames.endMin) < ?3 ) and (e.status =  com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus.OPEN and e.resolution = com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution.UNRESOLVED and e.rule.autoRemediable = true and e.rule.enabled = true)")
    public Page<ComplianceException> findAllNotInTimeFrame(ComplianceRule rule, DayOfWeek dayOfWeek, int minuteOfDay,
            Set<ComplianceExceptionType> types, Pageable pageable);

    /**
     * Bulk update that sets the next attempt date and the resolution together for the listed ids
     * and returns the count. Entities already loaded in the persistence context keep their old
     * values.
     */
    @Modifying
    @Query("UPDATE ComplianceException e set e.failureDetails.nextAttemptDate = ?1, e.resolution = ?2 where e.id in ?3")
    int updateNextAttemptAndResolution(Date nextAttemptDate, ComplianceExceptionResolution resolution, List<Long> exceptionIds);

}
