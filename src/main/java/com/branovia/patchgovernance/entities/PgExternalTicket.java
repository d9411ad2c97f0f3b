/*
 * Links an external ticket id to a RemediationPlan in PG_EXTERNAL_TICKETS, with an optional
 * correlation id and a required status. The unique constraint on plan and ticket id lets one
 * ticket id appear under different plans, but only once per plan. Inserting a duplicate pair fails
 * in the database.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity()
@Table(name = "PG_EXTERNAL_TICKETS",
    uniqueConstraints = @UniqueConstraint(columnNames = {
        "REMEDIATION_PLAN_ID", "TICKET_ID"}))
@SequenceGenerator(name = "PG_EXTERNAL_TICKETS_SEQ", allocationSize = 500)
public class PgExternalTicket extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_EXTERNAL_TICKETS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    // The join column is non-null, so a ticket needs a plan before it is flushed.
    @ManyToOne
    @JoinColumn(name = "REMEDIATION_PLAN_ID", nullable = false)
    private RemediationPlan remediationPlan;

    @Column(name = "TICKET_ID", nullable = false)
    private String ticketId;

    // The only optional column; the setter's parameter has a different name but writes this field.
    @Column(name = "CORRELATION_ID")
    private String correlationId;

    // Stored by constant name and required, so setStatus must be called before the first flush.
    @Column(name = "STATUS", nullable = false)
    @Enumerated(EnumType.STRING)
    private PgExternalTicketStatus status;

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public PgExternalTicket setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public String getTicketId() {
        return ticketId;
    }

    public PgExternalTicket setTicketId(String ticketId) {
        this.ticketId = ticketId;
        return this;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public PgExternalTicket setCorrelationId(String relatedExternalTicketId) {
        this.correlationId = relatedExternalTicketId;
        return this;
    }

    public PgExternalTicketStatus getStatus() {
        return status;
    }

    public PgExternalTicket setStatus(PgExternalTicketStatus status) {
        this.status = status;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }
}
