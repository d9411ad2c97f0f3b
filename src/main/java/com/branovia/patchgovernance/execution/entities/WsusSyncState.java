/*
 * Maps a PG_WSUS_SYNC_STATE row that holds nothing but its generated id, so only its presence
 * matters: the execution service attaches one to a plan's execution state only when the plan has
 * WSUS computers.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * WSUS sync state of one remediation plan execution, owned by RemediationPlanExecutionState.
 */
@Entity
@Table(name = "PG_WSUS_SYNC_STATE")
@SequenceGenerator(name = "PG_WSUS_SYNC_STATE_SEQ", allocationSize = 500)
public class WsusSyncState extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_WSUS_SYNC_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    public Long getId() {
        return id;
    }
}
