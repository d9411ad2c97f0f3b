/*
 * Contract for ComputerCompliance records. It searches them through a JsonQuery, with or without
 * unmanaged computers; reads and saves single records; recalculates compliance for a computer;
 * applies patch execution results; and reacts to computer changes such as new, added or deleted
 * computers, maintenance window changes and group changes. ComplianceExecutor drives it on a
 * schedule through the calculateCompliance overloads.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.ComputerManagement;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ComputerComplianceService{

  SearchResult<ComputerCompliance> search(JsonQuery q);

  SearchResult<ComputerCompliance> searchInclUnmanaged(JsonQuery q, String osFamily);

  ComputerCompliance read(Long id);

  ComputerPatch findPatchByComputerIdAndRemediationPlan(Long computerId, Long remediationPlanId, String osFamily);

  ComputerCompliance findByComputerAndRemediationPlan(PgComputer computer, RemediationPlan remediationPlan);

  ComputerCompliance saveOrUpdate(ComputerCompliance package1);

  /**
   * calculateCompliance has two overloads, one taking a PgComputer and one taking a Long id; a
   * method reference fed Long values, as in the scheduled job, binds to the id overload.
   */
  void calculateCompliance(PgComputer computer);

  List<Long> returnEndpointIds(Filter filter);

  /**
   * Returns a boolean rather than the updated records; dependenciesMap maps each UpdatePatch to
   * the set of UpdatePatch entries linked to it.
   */
  boolean updateComputerCompliance(PatchExecutionResultDto apiRequest, PgComputer pgComputer, Collection<UpdatePatch> entities, Map<UpdatePatch, Set<UpdatePatch>> dependenciesMap);

  void markStatusesAsFailure(Map<ComputerUpdateStatus, ApprovalStatus> endpointStatuses,
                             EndpointUpdateFailureReason endpointUpdateFailureReason);

  void processComputersMaintenanceWindowChange(List<PgComputer> computersToUpdate);

  void processComputersGroupChange(List<PgComputer> pgComputers);

  void calculateCompliance(Long computerId);

  void onComputerNew(PgComputer computer);

  void onSuspensionConditionChanged(PgComputer pgComputer);

  void onComputersAdd(List<PgComputer> pgComputers);

  void onComputersDelete(List<PgComputer> computers);

  void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement);

  void forceComplianceCalcByProperty(List<PgComputer> computers);

  List<ComputerUpdateStatus> findByInstallIdLike(String installId);

}
