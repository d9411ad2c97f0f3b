/*
 * Holds retry and failure bookkeeping for a compliance exception. It is embedded in
 * ComplianceException, so its columns live in the COMPLIANCE_EXCEPTIONS table, and each setter
 * returns this so values can be chained.
 */
package com.branovia.management.compliance.exceptions.entities;

import com.branovia.management.compliance.rules.entities.ComplianceRetryStrategy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class ComplianceExceptionRetryDetails {
    @Column(name = "NEXT_ATTEMPT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextAttemptDate;

    /**
     * Boxed, so the column can hold null as distinct from index 0.
     */
    @Column(name = "RETRY_INTERVAL_INDEX")
    private Integer retryIntervalIndex;

    /**
     * This is the only non-nullable column here. A ComplianceException saved with a null
     * failureDetails writes null to all of these columns, this one included, so the embedded
     * object must be set before saving.
     */
    @Column(name = "PENDING_REMEDIATION", nullable = false)
    private boolean pendingRemediation;

    /**
     * No length is given, so JPA's default of 255 characters applies to the generated column.
     */
    @Column(name = "FAILURE_DESCRIPTION")
    private String failureDescription;

    @Column(name = "FAILURE_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date failureTime;

    @Column(name = "RETRY_STRATEGY")
    private ComplianceRetryStrategy retryStrategy;

    public Date getNextAttemptDate() {
        return nextAttemptDate;
    }

    public ComplianceExceptionRetryDetails setNextAttemptDate(Date nextAttemptDate) {
        this.nextAttemptDate = nextAttemptDate;
        return this;
    }

    public Integer getRetryIntervalIndex() {
        return retryIntervalIndex;
    }

    public ComplianceExceptionRetryDetails setRetryIntervalIndex(Integer retryIntervalIndex) {
        this.retryIntervalIndex = retryIntervalIndex;
        return this;
    }

    public boolean isPendingRemediation() {
        return pendingRemediation;
    }

    public ComplianceExceptionRetryDetails setPendingRemediation(boolean pendingRemediation) {
        this.pendingRemediation = pendingRemediation;
        return this;
    }

    public String getFailureDescription() {
        return failureDescription;
    }

    public ComplianceExceptionRetryDetails setFailureDescription(String failureDescription) {
        this.failureDescription = failureDescription;
        return this;
    }

    public Date getFailureTime() {
        return failureTime;
    }

    public ComplianceExceptionRetryDetails setFailureTime(Date failureTime) {
        this.failureTime = failureTime;
        return this;
    }

    public ComplianceRetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public ComplianceExceptionRetryDetails setRetryStrategy(ComplianceRetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
        return this;
    }
}
