/*
 * Stores and reads per-plan SLA report rows through Spring Data JPA. Native queries pick rows by a
 * window on the linked plan's SLA start or end date, over live plans and deleted-plan snapshots.
 */
package com.branovia.pg.slareport.repositories;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RemediationPlanSlaReportRepository extends JpaRepository<RemediationPlanSlaReport, Long> {
    /**
     * Both bounds are inclusive and REJECTED entries are left out; a row matches when either its
     * live plan id or its snapshot id is in the selected set.
     */
    @Query(nativeQuery = true, value =
            "select * from pg_rp_sla_report prsr where prsr.remediation_plan_id in " +
                    "(select prp.id from pg_remediation_plan prp where prp.status != 'REJECTED' and " +
                    "prp.sla_start_date >= ?1 and prp.sla_start_date <= ?2) or " +
                    "prsr.remediation_plan_snapshot_id in " +
                    "(select prp.id from pg_remediation_plan_snapshot prp where prp.status != 'REJECTED' and " +
                    "prp.sla_start_date >= ?1 and prp.sla_start_date <= ?2)")
    List<RemediationPlanSlaReport> findByStartDateBetween(Date startDate, Date endDate);

    /**
     * Same filter as the start-date query, applied to the SLA end date.
     */
    @Query(nativeQuery = true, value =
            "select * from pg_rp_sla_report prsr where prsr.remediation_plan_id in " +
                    "(select prp.id from pg_remediation_plan prp where prp.status != 'REJECTED' and " +
                    "prp.sla_end_date >= ?1 and prp.sla_end_date <= ?2) or " +
                    "prsr.remediation_plan_snapshot_id in " +
                    "(select prp.id from pg_remediation_plan_snapshot prp where prp.status != 'REJECTED' and " +
                    "prp.sla_end_date >= ?1 and prp.sla_end_date <= ?2)")
    List<RemediationPlanSlaReport> findByEndDateBetween(Date startDate, Date endDate);

    /**
     * Derived query on the plan link; the single-entity return type expects at most one row per
     * plan.
     */
    RemediationPlanSlaReport findByRemediationPlan(RemediationPlan plan);
}
