/*
 * JPA entity that stores, per remediation plan, two integer counters in the APPLICABLE_NUM and
 * COMPLIANT_NUM columns of table PG_RP_SLA_REPORT, along with links to the plan and to a plan
 * snapshot. The persistence provider assigns the id from a sequence on persist. Setters return the
 * same instance so several fields can be set in one chained call.
 */
package com.branovia.pg.slareport.entities;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Only the generator name is given, so under JPA rules the provider chooses the database sequence
 * name.
 */
@Entity
@Table(name = "PG_RP_SLA_REPORT")
@SequenceGenerator(name = "PG_RP_SLA_REPORT_SEQ")
public class RemediationPlanSlaReport extends BaseEntity {

    /**
     * Has no setter, so it stays null until the provider persists the entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PG_RP_SLA_REPORT_SEQ")
    private Long id;

    /**
     * Many reports can reference one plan through the REMEDIATION_PLAN_ID foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "REMEDIATION_PLAN_ID")
    private RemediationPlan remediationPlan;

    /**
     * Boxed Integer, so a null column reads as null and unboxing it throws.
     */
    @Column(name = "APPLICABLE_NUM")
    private Integer applicableNum;

    @Column(name = "COMPLIANT_NUM")
    private Integer compliantNum;

    /**
     * Many reports can share one snapshot through REMEDIATION_PLAN_SNAPSHOT_ID.
     */
    @ManyToOne
    @JoinColumn(name = "REMEDIATION_PLAN_SNAPSHOT_ID")
    private RemediationPlanSnapshot remediationPlanSnapshot;

    public Long getId() {
        return id;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    /**
     * Returns this for chaining, e.g. new
     * RemediationPlanSlaReport().setRemediationPlan(p).setApplicableNum(10).setCompliantNum(7).
     */
    public RemediationPlanSlaReport setRemediationPlan(final RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public Integer getApplicableNum() {
        return applicableNum;
    }

    public RemediationPlanSlaReport setApplicableNum(final Integer applicableNum) {
        this.applicableNum = applicableNum;
        return this;
    }

    public Integer getCompliantNum() {
        return compliantNum;
    }

    public RemediationPlanSlaReport setCompliantNum(final Integer compliantNum) {
        this.compliantNum = compliantNum;
        return this;
    }

    public RemediationPlanSlaReport setRemediationPlanSnapshot(final RemediationPlanSnapshot remediationPlanSnapshot) {
        this.remediationPlanSnapshot = remediationPlanSnapshot;
        return this;
    }

    public RemediationPlanSnapshot getRemediationPlanSnapshot() {
        return remediationPlanSnapshot;
    }
}
