/*
 * Contract for compliance reporting on a RemediationPlan. It fetches a plan's ComplianceReport,
 * either whole or partitioned; counts required actions, not-applied updates and not-updated
 * devices; lists those devices or their required update statuses; recomputes plan compliance;
 * resolves plan status; and deletes a plan's reports. Several methods come as overloads where the
 * longer form adds scoping, such as explicit computer or report id lists, KB exclusion or
 * unmanaged agents.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.utils.Pair;

import java.util.List;
import java.util.Set;

public interface ComplianceReportService {

  ComplianceReport getComplianceReport(Long remediationPlanId, boolean optimizedForQueryEngine) throws PermissionException;

  RPComplianceReportPartitionedDto getComplianceReportPartitioned(Long remediationPlanId,boolean includeDetails) throws PermissionException;

  /**
   * Both overloads return a Pair of an Integer count and a Set of Long ids; this one takes a plan
   * and a single computer, the next a plan id and a list of failed computer ids.
   */
  Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(RemediationPlan remediationPlan, PgComputer pgComputer, boolean includeZeroRequiredActionsComplianceReports);

  Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long remediationPlanId, List<Long> failedComputersIds, boolean includeDetails);

  /**
   * The second overload also has calculateCompliance, includeUnmanagedAgents and
   * optimizedForQueryEngine, but in a different position and mixed with excludeKbUpdates and
   * reportIds, so boolean arguments passed by position must be matched to the right signature.
   */
  int countNotAppliedUpdates(RemediationPlan remediationPlan, final boolean calculateCompliance, final boolean includeUnmanagedAgents, final boolean optimizedForQueryEngine);

  int countNotAppliedUpdates(RemediationPlan remediationPlan, final boolean includeUnmanagedAgents, final boolean excludeKbUpdates, final List<Long> reportIds, final boolean calculateCompliance, final boolean optimizedForQueryEngine);

  int countNotUpdatedDevices(RemediationPlan remediationPlan, final boolean includeUnmanagedAgents, final boolean calculateCompliance);

  int countNotUpdatedDevices(RemediationPlan remediationPlan, final boolean includeUnmanagedAgents,
                             final boolean excludeKbUpdates, final List<Long> computerIds);

  /**
   * The second overload differs only by a trailing computersFilter list of PgComputer, and
   * readNotUpdatedDevicesIds below takes the plan alone with no flags.
   */
  List<PgComputer> readNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeKBs, final boolean includeUnmanagedAgents);

  List<PgComputer> readNotUpdatedDevices(RemediationPlan remediationPlan, boolean includeKB, final boolean includeUnmanagedAgents, final List<PgComputer> computersFilter);

  List<Long> readNotUpdatedDevicesIds(RemediationPlan remediationPlan);

  List<ComputerUpdateStatus> readRequiredUpdateStatusesForComputers(RemediationPlan remediationPlan, boolean includeOsLevel,
                                                                    List<PgComputer> computers);

  void calculateRemediationPlanCompliance(RemediationPlan remediationPlan);

  PatchingStatusDto createPatchingStatusDto(ComplianceReport complianceReport);

  RemediationPlanStatus resolveStatus(RemediationPlan remediationPlan);

  void deleteByRemediationPlan(RemediationPlan remediationPlan);
}
