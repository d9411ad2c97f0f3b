package com.branovia.patchgovernance.services;

import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.List;

/**
 * External ITSM tickets tied to remediation plans.
 */
public interface PgExternalTicketService {

    /**
     * Reopens the plan's existing ticket if present, otherwise creates one, and returns the ticket
     * id as a string.
     */
    String createOrReopenTicketForRemediationPlan(RemediationPlan remediationPlan) throws BranoviaException;

    void process(PgExternalTicket pgExternalTicket, ApprovalMode approvalMode);

    /**
     * Despite the parameter name, any status can be passed.
     */
    List<PgExternalTicket> findByStatus(PgExternalTicketStatus opened);

    PgExternalTicket findByRemediationPlan(RemediationPlan remediationPlan);

    void closeTicket(RemediationPlan remediationPlan);

    /**
     * call itsm intercepter in order to close/reopen tickets and return a flag indicating if booked slot should be discarded
     *
     * @param remediationPlan plan
     * @return true if the plan booked slot should be discarded
     */
    boolean closeTicketOnCancel(RemediationPlan remediationPlan);

    /**
     * Takes the external system's ticket id and the local one. Returns whether the status was
     * applied.
     */
    boolean applyStatusByIds(String externalTicketId, String ticketId, PgExternalTicketStatus status, String notes);

    void deleteByRemediationPlan(RemediationPlan remediationPlan);

    /**
     * Retries ticket closes that did not complete earlier.
     */
    void retryClosingItsmTickets();
}
