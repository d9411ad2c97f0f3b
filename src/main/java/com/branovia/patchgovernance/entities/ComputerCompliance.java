/*
 * Persists one computer's compliance state: installed, not-installed and failed update counts, a
 * CVSS value, a suspension value and the linked update statuses. It also holds a link to a
 * remediation plan and a scope type. It extends ChangeAwareBase. Most setters call setChange with
 * a property-name constant and the old value before assigning, and only when the value actually
 * differs. lastSyncTime, remediationPlan, type and id bypass that tracking. The inc methods add to
 * a counter and record the old value on every call. getCompletedOrNotApplicable turns the counters
 * into a completion ratio.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.utils.changeaware.ChangeAwareBase;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "PG_COMPUTER_COMPLIANCE")
@SequenceGenerator(name = "PG_COMPUTER_COMPLIANCE_SEQ", allocationSize = 500)
public class ComputerCompliance extends ChangeAwareBase {

    /**
     * These constants are the keys passed to setChange, and each matches its field's name.
     */
    public static final String PROPERTY_COMPUTER = "computer";
    public static final String PROPERTY_NOT_INSTALLED_COUNT = "notInstalledCount";
    public static final String PROPERTY_NOT_INSTALLED_LIM_COUNT = "notInstalledLimitedCount";
    public static final String PROPERTY_INSTALLED_CNT = "installedCount";
    public static final String PROPERTY_FAILED_CNT = "failedCount";
    public static final String PROPERTY_CVSS = "cvss";
    public static final String PROPERTY_SUSPENSION = "suspension";
    public static final String PROPERTY_UPDATE_STATUSES = "updateStatuses";

    @Id
    @GeneratedValue(generator = "PG_COMPUTER_COMPLIANCE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPUTER_ID")
    @NotFound(action = NotFoundAction.IGNORE)
    private PgComputer computer;

    @Column(name = "NOT_INSTALLED_COUNT")
    private Integer notInstalledCount;

    @Column(name = "NOT_INSTALLED_LIM_COUNT")
    private Integer notInstalledLimitedCount;

    @Column(name = "INSTALLED_COUNT")
    private Integer installedCount;

    @Column(name = "FAILED_COUNT")
    private Integer failedCount;

    @Column(name = "LAST_SYNC_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "REMEDIATION_PLAN_ID")
    @NotFound(action = NotFoundAction.IGNORE)
    private RemediationPlan remediationPlan;

    /**
     * Primitive, so a new record starts at 0 and suspension also starts at 0.
     */
    @Column(name = "CVSS")
    private float cvss;

    @Column(name = "SUSPENSION")
    private int suspension = 0;

    /**
     * Stored by enum name; new records default to RP.
     */
    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private ComputerComplianceType type = ComputerComplianceType.RP;

    /**
     * Linked through the PG_COMPLIANCE_UPDATE_STATUS join table and loaded on first access inside
     * a session.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_COMPLIANCE_UPDATE_STATUS",
               joinColumns = @JoinColumn(name = "COMPLIANCE_ID"),
               inverseJoinColumns = @JoinColumn(name = "UPDATE_STATUS_ID"))
    private List<ComputerUpdateStatus> updateStatuses;

    public Long getId() {
        return id;
    }

    public ComputerCompliance setId(Long id) {
        this.id = id;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    public ComputerCompliance setComputer(PgComputer computer) {
        // setChange must receive this.computer before the assignment; swapping the two lines would
        // record the new value as the old one.
        if (!Objects.equals(this.computer, computer)) {
            setChange(PROPERTY_COMPUTER, this.computer);
            this.computer = computer;
        }
        return this;
    }

    public Integer getNotInstalledCount() {
        return notInstalledCount;
    }

    public ComputerCompliance setNotInstalledCount(Integer notInstalledCount) {
        if (!Objects.equals(this.notInstalledCount, notInstalledCount)) {
            setChange(PROPERTY_NOT_INSTALLED_COUNT, this.notInstalledCount);
            this.notInstalledCount = notInstalledCount;
        }
        return this;
    }

    /**
     * Records the old value even when adding 0; for example 3 plus 2 stores 5 and records 3. Both
     * values are unboxed, so a null counter or a null argument throws NullPointerException. On a
     * new record, call initCountersWithZero first.
     */
    public ComputerCompliance incNotInstalledCount(Integer notInstalledCount) {
        setChange(PROPERTY_NOT_INSTALLED_COUNT, this.notInstalledCount);
        this.notInstalledCount += notInstalledCount;
        return this;
    }

    public Integer getNotInstalledLimitedCount() {
        return notInstalledLimitedCount;
    }

    /**
     * The parameter is named notInstalledCount but sets notInstalledLimitedCount, which has no inc
     * method and does not enter the completion ratio.
     */
    public ComputerCompliance setNotInstalledLimitedCount(Integer notInstalledCount) {
        if (!Objects.equals(this.notInstalledLimitedCount, notInstalledCount)) {
            setChange(PROPERTY_NOT_INSTALLED_LIM_COUNT, this.notInstalledLimitedCount);
            this.notInstalledLimitedCount = notInstalledCount;
        }
        return this;
    }

    public Integer getInstalledCount() {
        return installedCount;
    }

    public ComputerCompliance setInstalledCount(Integer installedCount) {
        if (!Objects.equals(this.installedCount, installedCount)) {
            setChange(PROPERTY_INSTALLED_CNT, this.installedCount);
            this.installedCount = installedCount;
        }
        return this;
    }

    public ComputerCompliance incInstalledCount(Integer installedCount) {
        setChange(PROPERTY_INSTALLED_CNT, this.installedCount);
        this.installedCount += installedCount;
        return this;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Not tracked, so a sync-time change is invisible to ChangeAwareBase.
     */
    public ComputerCompliance setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    /**
     * Not tracked, unlike the computer link.
     */
    public ComputerCompliance setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public float getCvss() {
        return cvss;
    }

    public ComputerCompliance setCvss(float cvss) {
        // The floats are boxed, and Float.equals compares bit patterns: 0.0 and -0.0 count as a
        // change, while NaN equals NaN.
        if (!Objects.equals(this.cvss, cvss)) {
            setChange(PROPERTY_CVSS, this.cvss);
            this.cvss = cvss;
        }
        return this;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public ComputerCompliance setFailedCount(Integer failedCount) {
        if (!Objects.equals(this.failedCount, failedCount)) {
            setChange(PROPERTY_FAILED_CNT, this.failedCount);
            this.failedCount = failedCount;
        }
        return this;
    }

    public ComputerCompliance incFailedCount(Integer failedCount) {
        setChange(PROPERTY_FAILED_CNT, this.failedCount);
        this.failedCount += failedCount;
        return this;
    }

    public int getSuspension() {
        return suspension;
    }

    public ComputerCompliance setSuspension(int suspension) {
        if (!Objects.equals(this.suspension, suspension)) {
            setChange(PROPERTY_SUSPENSION, this.suspension);
            this.suspension = suspension;
        }
        return this;
    }

    public List<ComputerUpdateStatus> getUpdateStatuses() {
        return updateStatuses;
    }

    public ComputerCompliance setUpdateStatuses(List<ComputerUpdateStatus> updateStatuses) {
        // List.equals compares element by element, so an equal but different list instance is
        // neither recorded nor stored.
        if (!Objects.equals(this.updateStatuses, updateStatuses)) {
            setChange(PROPERTY_UPDATE_STATUSES, this.updateStatuses);
            this.updateStatuses = updateStatuses;
        }
        return this;
    }

    public ComputerComplianceType getType() {
        return type;
    }

    public ComputerCompliance setType(ComputerComplianceType type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the four counters and cvss to zero through the tracked setters, so a change is recorded
     * only for fields not already zero. suspension and updateStatuses are left unchanged.
     */
    public ComputerCompliance initCountersWithZero() {
        return setInstalledCount(0).setNotInstalledCount(0).setNotInstalledLimitedCount(0).setFailedCount(0).setCvss(0);
    }

    /**
     * The ratio is installed / (installed + notInstalled + failed); for example 3, 1 and 0 give
     * 0.75. A zero total returns 1, treating the computer as having nothing to do. A null counter
     * throws NullPointerException on unboxing.
     */
    public float getCompletedOrNotApplicable() {
        int all = (installedCount + notInstalledCount + failedCount);
        float completed = 1;
        if (all != 0) {
            completed = (float) installedCount / (float) all;
        }
        return completed;
    }

    @Override
    public String toString() {
        return "ComputerCompliance{" +
                "id=" + id +
                ", computer=" + computer +
                ", remediationPlan=" + remediationPlan +
                ", type=" + type +
                '}';
    }
}
