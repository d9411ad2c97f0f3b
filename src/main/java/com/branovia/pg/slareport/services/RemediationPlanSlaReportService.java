/*
 * Contract for SLA report records: date-range reads, recording SLA state for plans, reading a
 * plan's current counters, and lookup, save and delete by plan.
 */
package com.branovia.pg.slareport.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;
import com.branovia.utils.Pair;

import java.util.Date;
import java.util.List;

public interface RemediationPlanSlaReportService {
    List<RemediationPlanSlaReport> readReportsForDates(Date startDate, Date endDate, boolean isSnapshotSet);

    void checkAndSaveSlaState(List<RemediationPlan> remediationPlans);

    /**
     * Returns the two counters as one Pair, and may throw PermissionException, which callers must
     * handle.
     */
    Pair<Integer, Integer> getCurrentCounters(RemediationPlan remediationPlan) throws PermissionException;

    RemediationPlanSlaReport findByRemediationPlan(RemediationPlan plan);

    void delete(RemediationPlanSlaReport report);

    /**
     * Returns the report, so callers can use the returned instance afterwards.
     */
    RemediationPlanSlaReport save(RemediationPlanSlaReport report);
}
