/*
 * Declares the operations on remediation plans: creating them from a plan object, a
 * computer-to-advisory mapping or two data-query strings, then reading, duplicating, updating,
 * changing status, cancelling, archiving and deleting them. Plans are linked to computers,
 * computer groups, update patches, workflows, auto rules and remediation cycles, and several
 * queries return compliance data per computer or per update. Many methods declare
 * PermissionException, so callers must be ready for a permission refusal on reads as well as on
 * writes. Bulk operations pick plans through a JsonQuery or a list of ids and return lists of
 * RemediationPlanActionDto.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActionDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.UpdateSetDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.compliance.RemediationPlansStateCount;
import com.branovia.patchgovernance.events.RemediationPlanUpdateStatusChangeEvent;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Triple;

public interface RemediationService {

    RemediationPlan createRemediationPlan(RemediationPlan remediationPlan) throws PermissionException;

    /**
     * The mapping arrives as one String rather than as a structured type, so how it is parsed is
     * decided by the implementation.
     */
    RemediationPlan createRemediationPlanBasedOnComputerToAdvisoryMapping(List<PgComputer> computers,
                                                                          String computerToAdvisoryMapping) throws PermissionException;

    RemediationPlan read(Long remediationPlanId) throws PermissionException;

    /**
     * includeUpdates is the one switch that sets what the copy takes from the plan with the given
     * id.
     */
    RemediationPlan duplicate(Long remediationPlanId, boolean includeUpdates) throws PermissionException;

    List<RemediationPlan> readAll();

    /**
     * Returns two lists of plans in one Pair; the signature does not say how plans are split
     * between them.
     */
    Pair<List<RemediationPlan>,List<RemediationPlan>> readAllPartitioned();

    /**
     * Returns the plan and a CanManageEntity for it from one call, and unlike read it declares no
     * PermissionException.
     */
    Pair<RemediationPlan, CanManageEntity> readRpWithCanManage(Long remediationPlanId);

    /**
     * Can fail in three ways: a permission refusal, a BranoviaException, or a Jackson
     * JsonProcessingException, which means JSON is read or written while the update set changes.
     */
    List<RemediationPlanUpdateStatus> changeUpdateSet(Long remediationPlanId, UpdateSetDto updateSetDto)
            throws PermissionException, BranoviaException, JsonProcessingException;

    RemediationPlan updateRemediationPlan(Long id, RemediationPlan remediationPlan) throws PermissionException;

    void deleteRemediationPlan(final Long id, final boolean force) throws PermissionException;

    List<RemediationPlanActionDto> deleteNewRemediationPlans(List<Long> ids, boolean allowPreventedByPermissions) throws PermissionException;

    /**
     * Both this method and the next one select plans with a JsonQuery instead of ids and return
     * one action DTO list for the whole batch.
     */
    List<RemediationPlanActionDto> deleteArchivedCompletedAndCancelledRemediationPlans(final JsonQuery jsonQuery) throws PermissionException;

    List<RemediationPlanActionDto> deleteArchivedOrCompletedRemediationPlans(final JsonQuery jsonQuery) throws PermissionException;

    List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(final Long id) throws PermissionException;

    /**
     * Overload of the method above that also takes an ApprovalStatus to narrow the updates
     * returned.
     */
    List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(final Long id, final ApprovalStatus updateApprovalStatus) throws PermissionException;

    /**
     * Returns a SearchResult wrapper, while searchRPs below returns a bare Collection of plans.
     */
    SearchResult<RemediationPlanUpdateStatus> searchRPUpdateStatus(JsonQuery query) throws PermissionException;

    Collection<RemediationPlan> searchRPs(JsonQuery query) throws PermissionException;

    Set<UpdatePatch> getPlanApprovedInstallUpdates(Long id) throws PermissionException;

    List<RemediationPlan> getRemediationPlansByStatus(RemediationPlanStatus[] statuses) throws PermissionException;

    /**
     * Unlike the other batch methods that take a JsonQuery, this one declares no
     * PermissionException.
     */
    List<RemediationPlanActionDto> cancelCompletedOrArchivedRemediationPlans(final JsonQuery query);

    void updateRemediationPlanStatus(Long id, RemediationPlanStatus status) throws PermissionException;

    void setRemediationPlanCancelledBy(Long id, RemediationPlanCancelledBy cancelledBy) throws PermissionException;

    /**
     * This method and the next two each take a whole plan and give its scope in a different form:
     * groups as a Set, computers as a List, and computer ids as a List of Long.
     */
    Set<ComputerGroup> getRemediationPlanComputerGroups(RemediationPlan remediationPlan);

    List<PgComputer> getRemediationPlanComputers(RemediationPlan remediationPlan);

    List<Long> getRemediationPlanComputerIds(RemediationPlan remediationPlan);

    List<ComputerGroup> getComputerGroups(Long id);

    List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders
            (RemediationPlan remediationPlan);

    RemediationPlan getRemediationPlanById(final Long id) throws PermissionException;

    void syncUpdateApprovalStatusCrossRemediationPlans(final RemediationPlan rp);

    boolean checkIfWorkflowUsedByActiveRemediationPlan(final WorkFlow wf);

    List<UsedByRemediationPlanDto> readActiveRemediationPlansIdsByWorkflow(final WorkFlow wf);

    List<RemediationPlan> readNotActiveRemediationPlanByWorkflow(final WorkFlow wf) throws PermissionException;

    RemediationPlansStateCount getRemediationPlanStateCount(final Collection<Long> ids) throws PermissionException;

    /**
     * Converts many plans in one call, with a single minimum flag and one CanManageEntity applied
     * to the whole list.
     */
    List<RemediationPlanDto> parallelConvertToDto(List<RemediationPlan> rps, boolean minimum, CanManageEntity canManage);

    void updateApprovalTime(Long id) throws PermissionException;

    List<RemediationPlan> getRemediationPlansForSLAReports(Date minus) throws PermissionException;

    /**
     * Returns a Set, so an id appears at most once in the result even if it is repeated in the
     * input.
     */
    Set<Long> validateIdsExist(Collection<Long> remediationPlanIds);

    /**
     * Takes groups, existing patches, workflows and a remediation cycle id together and returns
     * nothing, so its effect lands on the given plan or on stored state rather than on a new
     * object.
     */
    void fillRemediationPlanMatrix(RemediationPlan remediationPlan, Collection<ComputerGroup> computerGroups,
                                   Collection<UpdatePatch> existingPatches,
                                   Collection<WorkFlow> workFlows,
                                   Long remediationCycleId) throws PermissionException;

    RemediationPlan saveUnconditionally(RemediationPlan remediationPlan) throws PermissionException;

    List<RemediationPlan> findByStatusAndAutoRPRule(RemediationPlanStatus remediationPlanStatus,
                                                    AutoRPRule autoRPRule) throws PermissionException;

    List<RemediationPlan> findByAutoRPRule(AutoRPRule autoRPRule) throws PermissionException;

    List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesFilterByOSName(Long id, Collection<OsName> osNames)
            throws PermissionException;

    boolean checkRPHasUnapprovedPatches(Long remediationPlanId);

    boolean checkRPHasApprovedPatches(Long remediationPlanId);

    /**
     * Each element nests a Pair of Long and String inside a Pair with a Long, built for the
     * computer group ids passed in.
     */
    List<Pair<Pair<Long, String>, Long>> getActivePlanIdsToComputerGroupIds(List<Long> computerGroupIds);

    boolean isRpFullyConfigured(RemediationPlan plan);

    /**
     * Maps each plan to a collection of Triples, each holding a PgComputer and two Long values.
     */
    Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> getUnprocessedActivitiesDataOfCancelledPlans()
            throws PermissionException;

    /**
     * Can throw IOException as well as PermissionException, so callers that build a plan from the
     * two query strings must handle both.
     */
    RemediationPlan createRemediationPlanFromDataQueries(String name, String description, String computersQuery, String updatesQuery) throws IOException, PermissionException;

    void activatePlan(RemediationPlan remediationPlan) throws PermissionException;

    void changePlanStatusExternally(Long id, RemediationPlanStatus newPlanStatus) throws PermissionException;

    void processRPUpdateStatusEvent(RemediationPlanUpdateStatusChangeEvent event) throws PermissionException;

    List<RemediationPlan> findAllByCancellationTimeBefore(Date cancellationTime) throws PermissionException;

    void logRPCreated(final String log_tag, final RemediationPlan rp, final boolean isAutomatic, final int pauserId, final Collection<ComputerGroup> groups);

    List<RemediationPlan> findByRemediationCycleIn(List<Long> cycleIds) throws PermissionException;

    void cleanupRemediationCycle(Long cycleId);

    /**
     * The manage flag chooses between a manage check and a view check; a refusal surfaces as
     * PermissionException rather than as a return value.
     */
    void verifyCanViewOrManageRp(final RemediationPlan rp , final String value, final com.branovia.model.AppUser appUser, final boolean manage) throws PermissionException;

    /**
     * Plans and the user come through Suppliers and are produced only when the implementation
     * calls them. Plans go to the BiConsumer together with a CanManageEntity, and the three flags
     * decide whether a manage violation throws and whether archived or cancelled plans are
     * filtered out.
     */
    void checkCanViewOrManageRps(final BiConsumer<RemediationPlan, CanManageEntity> consumer, final Supplier<Collection<RemediationPlan>> rps, final boolean excpetionIfManageViolation, final Supplier<AppUser> user, final boolean filterOutArchived, final boolean filterOutCancelled);

    List<RemediationPlanActionDto> archiveCanceled(final JsonQuery query);

    List<RemediationPlan> findArchivedRemediationPlans();

    /**
     * Takes the same arguments as the isWaitingForExecution overload below, but returns an Integer
     * array instead of a boolean.
     */
    Integer[] isWaitingForExecutionHelper(RemediationPlan rp, List<RemediationPlanComputerComplianceDataDto> complianceData);

    boolean isWaitingForExecution(RemediationPlan rp, List<RemediationPlanComputerComplianceDataDto> complianceData);

    /**
     * Same check, with no compliance data supplied by the caller.
     */
    boolean isWaitingForExecution(RemediationPlan rp);

    void sendRpCompleteEmail(final RemediationPlan rp);

    void sendCancellationEmail(final RemediationPlan rp);

    void updatePlanUpdates(List<RemediationPlanUpdateStatus> planUpdates);

    boolean hasAnyRemediationPlanUpdatesForWsusComputers(Long updatePatchId);
}
