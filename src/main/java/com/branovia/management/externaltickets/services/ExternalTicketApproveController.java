/*
 * Receives external approval callbacks as POSTed ApprovalDto bodies and hands them to the injected
 * TicketApprovalHandler beans until one reports success. Each request must pass two gates in
 * order: the feature flag in BranoviaProperties, then a check that the logged-in user's name is in
 * the configured list of approval users. The request body is echoed back on success, and an
 * IllegalArgumentException is thrown when no handler matched the ticket.
 */
package com.branovia.management.externaltickets.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.externaltickets.dtos.ApprovalDto;
import com.branovia.management.externaltickets.entities.TicketApprovalHandler;
import com.branovia.model.AppUser;
import com.branovia.properties.BranoviaProperties;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest-api/tickets/approval")
public final class ExternalTicketApproveController {

  @Autowired
  private List<TicketApprovalHandler> handlers;

  @Autowired
  private AuthorizationService authorizationService;

  @Autowired
  private BranoviaProperties properties;

  @RequestMapping(method = RequestMethod.POST)
  public ApprovalDto approve(@RequestBody ApprovalDto approvalDto) {
    // The feature flag is checked before the user, so a disabled service answers the same way for
    // every caller.
    checkEnabled();
    checkUser();
    boolean done = false;
    // Handlers run in list order and the loop stops at the first true. An empty list leaves done
    // false, so the request fails.
    for (TicketApprovalHandler handler : handlers) {
      done = handler.apply(approvalDto.getTicketId(), approvalDto.getCorrelationId(), approvalDto.getStatus(), approvalDto.getReason());
      if (done) {
        break;
      }
    }

    if (!done) {
      throw new IllegalArgumentException("Ticket " + getTicketDescriptor(approvalDto) + "' was not found!");
    }

    return approvalDto;
  }

  private void checkEnabled() {
    if (!properties.isItsmExternalApprovalEnabled()) {
      throw new IllegalStateException("The service is disabled");
    }
  }

  private void checkUser() {
    AppUser user = authorizationService.readLoggedInUser();
    if (!properties.getItsmExternalApprovalUsers().contains(user.getUsername())) {
      throw new AccessDeniedException("The user has no permission for the operation!");
    }
  }

  /**
   * The ticket id wins when it is present. For example, ticketId T1 gives "ticketId: 'T1", and the
   * trailing quote comes from the caller's message.
   */
  private String getTicketDescriptor(ApprovalDto approvalDto) {
    return approvalDto.getTicketId() == null ?
        "correlationId: '" + approvalDto.getCorrelationId() :
        "ticketId: '" + approvalDto.getTicketId();
  }
}
