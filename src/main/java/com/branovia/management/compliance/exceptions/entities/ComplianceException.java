/*
 * Persists one compliance finding: a rule failing on an endpoint, with its kind, severity,
 * lifecycle status and resolution, open and close times, an embedded snapshot, an optional
 * suppression, and embedded retry details whose columns share this table. Every setter returns the
 * entity, so callers can chain them while building a row. equals and hashCode use the rule,
 * endpoint and type rather than the generated id, so two rows for the same three values compare
 * equal whatever their status.
 */
package com.branovia.management.compliance.exceptions.entities;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.model.Activity;
import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "COMPLIANCE_EXCEPTIONS")
@SequenceGenerator(name = "COMPLIANCE_EXCEPTIONS_SEQ", allocationSize = 500)
public class ComplianceException extends BaseEntity {
    private static final long serialVersionUID = 7858408576292091179L;

    @Id
    @GeneratedValue(generator = "COMPLIANCE_EXCEPTIONS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Rule and endpoint are not updatable: Hibernate writes them only on insert, so calling
     * setRule or setEndpoint on a saved row changes the object but never the database.
     */
    @ManyToOne
    @JoinColumn(name = "RULE_ID", nullable = false, updatable = false)
    private ComplianceRule rule;

    @ManyToOne
    @JoinColumn(name = "ENDPOINT_ID", nullable = false, updatable = false)
    private EndpointServer endpoint;

    /**
     * Stored by constant name and fixed at insert, so renaming a ComplianceExceptionType constant
     * leaves old rows without a matching value.
     */
    @Column(name = "TYPE", nullable = false, updatable = false)
    @Enumerated(EnumType.STRING)
    private ComplianceExceptionType type;

    /**
     * Stored as the constant's position, so reordering or inserting constants in
     * ComplianceSeverity changes what existing rows mean.
     */
    @Column(name = "SEVERITY", nullable = false)
    @Enumerated(EnumType.ORDINAL)
    private ComplianceSeverity severity;

    @ManyToOne
    @JoinColumn(name = "ACTIVITY_ID")
    private Activity activity;

    @Column(name = "STATUS", nullable = false)
    @Enumerated(EnumType.STRING)
    private ComplianceExceptionStatus status;

    @Column(name = "RESOLUTION")
    @Enumerated(EnumType.STRING)
    private ComplianceExceptionResolution resolution;

    @Column(name = "OPEN_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date openDate;

    @Column(name = "CLOSE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closeDate;

    @Embedded
    private ComplianceExceptionSnapshot snapshot;

    /**
     * If SUPPRESSION_ID names a row that no longer exists, Hibernate loads null here instead of
     * failing.
     */
    @OneToOne
    @JoinColumn(name = "SUPPRESSION_ID")
    @NotFound(action = NotFoundAction.IGNORE)
    private ComplianceSuppression suppression;

    /**
     * The columns of ComplianceExceptionRetryDetails sit in this table rather than in a separate
     * one.
     */
    @Embedded
    private ComplianceExceptionRetryDetails failureDetails;

    /**
     * Primitive, so a row that was never given a value holds 0.
     */
    @Column(name = "TOOLS_OVERVIEW_LAST_UPDATED")
    private long toolsOverviewLastUpdated;

    public Long getId() {
        return id;
    }

    public ComplianceRule getRule() {
        return rule;
    }

    /**
     * Falls back to "[REMOVED]" when the rule is null, so toString and other callers can print the
     * exception without a null check; getEndpointDisplay works the same way.
     */
    public String getRuleDisplay() {
        return rule != null ? rule.getName() : "[REMOVED]";
    }

    public ComplianceException setRule(ComplianceRule rule) {
        this.rule = rule;
        return this;
    }

    public EndpointServer getEndpoint() {
        return endpoint;
    }

    public String getEndpointDisplay() {
        return endpoint != null ? endpoint.getName() : "[REMOVED]";
    }

    public ComplianceException setEndpoint(EndpointServer endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ComplianceExceptionType getType() {
        return type;
    }

    public ComplianceException setType(ComplianceExceptionType type) {
        this.type = type;
        return this;
    }

    public ComplianceSeverity getSeverity() {
        return severity;
    }

    public ComplianceException setSeverity(ComplianceSeverity severity) {
        this.severity = severity;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public ComplianceException setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ComplianceExceptionStatus getStatus() {
        return status;
    }

    public ComplianceException setStatus(ComplianceExceptionStatus status) {
        this.status = status;
        return this;
    }

    public ComplianceExceptionResolution getResolution() {
        return resolution;
    }

    public ComplianceException setResolution(ComplianceExceptionResolution resolution) {
        this.resolution = resolution;
        return this;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public ComplianceException setOpenDate(Date openDate) {
        this.openDate = openDate;
        return this;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public ComplianceException setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
        return this;
    }

    public ComplianceSuppression getSuppression() {
        return suppression;
    }

    public ComplianceException setSuppression(ComplianceSuppression suppression) {
        this.suppression = suppression;
        return this;
    }

    public ComplianceExceptionSnapshot getSnapshot() {
        return snapshot;
    }

    public ComplianceException setSnapshot(ComplianceExceptionSnapshot snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    public ComplianceExceptionRetryDetails getFailureDetails() {
        return failureDetails;
    }

    public ComplianceException setFailureDetails(ComplianceExceptionRetryDetails failureDetails) {
        this.failureDetails = failureDetails;
        return this;
    }

    public long getToolsOverviewLastUpdated() {
        return toolsOverviewLastUpdated;
    }

    public ComplianceException setToolsOverviewLastUpdated(long toolsOverviewLastUpdated) {
        this.toolsOverviewLastUpdated = toolsOverviewLastUpdated;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares only rule, endpoint and type, relying on their own equals; id, status and dates
        // are ignored, so a closed and a newer open exception for the same three values are equal
        // and a HashSet keeps just one of them.
        if (!(o instanceof ComplianceException)) {
            return false;
        }
        ComplianceException that = (ComplianceException) o;
        return Objects.equals(rule, that.rule) &&
                Objects.equals(endpoint, that.endpoint) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; they are not updatable, so a saved row keeps a
        // stable hash. Changing one through a setter while the object is in a hash set makes it
        // unfindable there.
        return Objects.hash(rule, endpoint, type);
    }

    @Override
    public String toString() {
        return "ComplianceException{" +
                "rule=" + getRuleDisplay() +
                ", endpoint=" + getEndpointDisplay() +
                '}';
    }
}
