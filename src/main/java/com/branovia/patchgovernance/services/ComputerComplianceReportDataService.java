/*
 * Contract for per-computer compliance report data. It reads all records, reads server OS
 * summaries for one OsFamily and the selected plan ids, triggers a re-evaluation, reports the last
 * sync time, and counts computers by status for a plan as a DevicesComplianceDto.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ComputerComplianceReportDataService {

  List<ComputerComplianceReportData> readAll();

  List<ServerOsComplianceSummary> readServerOsComplianceSummaries(OsFamily osF, Collection<Long> getSelectedRemediationPlanIds);

  void evaluateComputerComplianceReportData();

  Date getLastSyncTime();

  /**
   * The status counts come in three forms: a lightweight one from the plan alone, one taking lists
   * of computers to apply compliant exceptions to and to exclude, and one by plan id that may
   * throw PermissionException.
   */
  DevicesComplianceDto getLightweightComputerStatusQty(RemediationPlan remediationPlan);

  DevicesComplianceDto getComputerStatusQty(RemediationPlan remediationPlan, List<PgComputer> applyCompliantExceptionsForComputers, List<PgComputer> excludedComputers);

  DevicesComplianceDto getComputerStatusQty(Long remediationPlanId, boolean includeDetails) throws PermissionException;
}
