/*
 * JPA entity storing, for one computer, counts of items in failed, suspended, in-progress, pending
 * and compliant states, plus the time of its last sync. Setters return the same instance so a row
 * can be filled in one chained expression. The id has no setter and is drawn from the declared
 * sequence when the row is persisted.
 */
package com.branovia.patchgovernance.entities.compliance;

import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * allocationSize 500 lets the provider reserve 500 ids per sequence call, so ids are not
 * contiguous and can jump across restarts.
 */
@Entity
@Table(name = "PG_COMPUTER_COMPLIANCE_REPORT_DATA")
@SequenceGenerator(name = "PG_COMPUTER_COMPLIANCE_REPORT_DATA_SEQ", allocationSize = 500)
public class ComputerComplianceReportData {

    @Id
    @GeneratedValue(generator = "PG_COMPUTER_COMPLIANCE_REPORT_DATA_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "LAST_SYNC_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    /**
     * Stays null until the entity is persisted and the sequence value is assigned.
     */
    public Long getId() {
        return id;
    }

    /**
     * Lazy fetch: the PgComputer is loaded on first access, which needs an open persistence
     * context; accessing it outside one can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPUTER_ID")
    private PgComputer computer;

    @Column(name = "FAILED")
    private Long failed = 0L;

    @Column(name = "SUSPENDED")
    private Long suspended = 0L;

    /**
     * A new record leaves IN_PROGRESS null while the other counts start at 0, so readers of
     * getInProgress must handle null.
     */
    @Column(name = "IN_PROGRESS")
    private Long inProgress = null;

    @Column(name = "PENDING")
    private Long pending = 0L;

    @Column(name = "COMPLIANT")
    private Long compliant = 0L;

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public ComputerComplianceReportData setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    public ComputerComplianceReportData setComputer(PgComputer computer) {
        this.computer = computer;
        return this;
    }

    public Long getFailed() {
        return failed;
    }

    public ComputerComplianceReportData setFailed(Long failed) {
        this.failed = failed;
        return this;
    }

    public Long getSuspended() {
        return suspended;
    }

    public ComputerComplianceReportData setSuspended(Long suspended) {
        this.suspended = suspended;
        return this;
    }

    public Long getInProgress() {
        return inProgress;
    }

    public ComputerComplianceReportData setInProgress(Long inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public Long getPending() {
        return pending;
    }

    public ComputerComplianceReportData setPending(Long pending) {
        this.pending = pending;
        return this;
    }

    public Long getCompliant() {
        return compliant;
    }

    public ComputerComplianceReportData setCompliant(Long compliant) {
        this.compliant = compliant;
        return this;
    }
}
