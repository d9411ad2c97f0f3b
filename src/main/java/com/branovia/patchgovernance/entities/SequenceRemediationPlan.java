/*
 * Maps one row of SEQUENCE_RP, which places a remediation plan at a numbered position inside a
 * sequence plan along with the success criteria and approval method for that step. The allocation
 * size of 1 makes each insert draw a fresh id straight from SEQUENCE_RP_SEQ.
 */
package com.branovia.patchgovernance.entities;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Join table between remediation plan and sequence plan
 * <p>
 * DB Table: SEQUENCE_RP table
 */
@Entity
@Table(name = "SEQUENCE_RP")
@SequenceGenerator(name = "SEQUENCE_RP_SEQ", allocationSize = 1)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SequenceRemediationPlan {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQUENCE_RP_SEQ")
    private Long id;

    /**
     * Required link, since the join column is not nullable. It is loaded together with this row,
     * and merging this row also merges the referenced remediation plan.
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.MERGE})
    @JoinColumn(name = "RP_ID", nullable = false)
    private RemediationPlan remediationPlan;

    /**
     * Loaded only on first access; its join column allows null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SEQUENCE_ID")
    private SequencePlan sequencePlan;

    @Column(name = "ORDER_NUM")
    private Integer order;

    /**
     * Stored as the constant name, so renaming a SequencePlanCriteriaType constant breaks reading
     * existing rows, while reordering constants does not.
     */
    @Column(name = "SUCCESS_CRITERIA_TYPE")
    @Enumerated(EnumType.STRING)
    private SequencePlanCriteriaType criteriaType;

    @Column(name = "SUCCESS_ACTIONS_DEVICES")
    private Integer successActionsDevices;

    @Column(name = "SUCCESS_COMPLIANCE")
    private Integer successCompliance;

    /**
     * Also stored by name, so the same renaming rule applies.
     */
    @Column(name = "APPROVAL_METHOD")
    @Enumerated(EnumType.STRING)
    private SequencePlanApprovalMethod approvalMethod;
}
