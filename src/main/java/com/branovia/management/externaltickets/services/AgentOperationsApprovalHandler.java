/*
 * Turns an approval callback's text status into an ExternalTicketStatus enum and passes it to
 * ExternalTicketService.applyStatusByIds, returning true only when a stored ticket matched.
 */
package com.branovia.management.externaltickets.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketApprovalHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The handler is used for changing activity statuses by Branovia
 */
@Component
public class AgentOperationsApprovalHandler implements TicketApprovalHandler {

  @Autowired
  private ExternalTicketService ticketService;

  @Override
  public boolean apply(String ticketId, String correlationId, String status, String reason) {
    // Upper-casing lets "approved" match APPROVED, and an unknown name makes valueOf throw
    // IllegalArgumentException.
    ExternalTicketStatus.Status statusEnum = ExternalTicketStatus.Status.valueOf(status.toUpperCase());
    return ticketService.applyStatusByIds(ticketId, correlationId, statusEnum, reason);
  }
}
