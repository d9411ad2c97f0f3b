/*
 * Sends activities that need approval to the selected ITSM ticketing provider and tracks the
 * result. create asks the composite provider for a ticket and saves an ExternalTicket row, and
 * these rows act as the poll queue. The scheduled process reads every row unless the approval mode
 * is EXTERNAL. In AUTO mode it approves each row outright; otherwise it times the row out or asks
 * the provider for its status. applyStatusByIds applies an approval or rejection that arrives from
 * outside. Every final outcome deletes the row and updates the activity's task statuses through
 * the helper.
 */
package com.branovia.management.externaltickets.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.management.externaltickets.entities.ExternalTicket;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.management.externaltickets.repositories.ExternalTicketRepository;
import com.branovia.management.externaltickets.utils.AgentTaskItemTicketingHelper;
import com.branovia.model.Activity;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.util.Date;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ExternalTicketServiceImpl implements ExternalTicketService {

  /**
   * A correlation id is this prefix followed by the activity id, so activity 42 gives
   * BranoviaActivity_42. findActivityIdFromCorrelationId reverses this.
   */
  private static final String CORRELATION_ID_PREFIX = "BranoviaActivity_";
  /**
   * 60 * 60 * 1000 = 3,600,000 ms, used to turn the configured approval timeout in hours into
   * milliseconds.
   */
  private static final long HOUR_IN_MS = 60 * 60 * 1000L;

  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Static count of scheduled runs, excluding runs in EXTERNAL mode. It is shared by all instances
   * and compared against the polling interval, so it is not reset when the provider configuration
   * changes.
   */
  private static long processIndex = 0;

  /**
   * The qualifier picks the composite facade bean by name, so every provider call here goes to
   * whichever provider it selected.
   */
  @Qualifier("CompositeTicketingProvider")
  @Autowired
  private TicketingProvider ticketingProvider;

  @Autowired
  private ExternalTicketRepository externalTicketRepository;

  @Autowired
  private TimeService timeService;

  @Autowired
  private AuthorizationService authorizationService;

  @Autowired
  private SystemUserService systemUserService;

  @Autowired
  private UserLoginTemplate userLoginTemplate;

  @Autowired
  private BranoviaProperties properties;

  /**
   * AgentTaskItem operations wrapper - change of status and so on.
   */
  @Autowired
  private AgentTaskItemTicketingHelper agentTaskItemTicketingHelper;

  @Autowired
  private LogService logService;

  /**
   * Creates and submits a ticket.
   * Appropriate properties from the method signature and from ticketingProvider.readConfigurations() are used
   */
  @Transactional
  @PermitAll
  public void create(Activity activity) throws BranoviaException {
    // When the provider is disabled the method returns before touching the tasks, and no ticket
    // row is saved.
    if (!ticketingProvider.readConfigurations().isEnabled()) {
      return;
    }
    // The helper's returned text becomes the ticket description.
    String description = agentTaskItemTicketingHelper.changeTicketableItemsStatus(activity.getTasks(), AgentTaskItemStatus.PENDING_APPROVAL);
    if (StringUtils.isBlank(description)) {
      return; // This activity will not become a ticket
    }

    // The short description is a localized message filled with the name of the logged-in user who
    // triggered the activity.
    String username = authorizationService.readLoggedInUser().getUsername();
    String shortDescription = Messages.message("service_external_ticket_request_short_description", new String[]{username});

    // On TicketImportStateError no ExternalTicket is saved, so this activity is never polled.
    // Because the error is caught, the pending tasks are cancelled here so they do not stay pending.
    try {
      // No extra ticket properties or template are sent, and forRP is false. Only the correlation
      // id ties the ticket back to the activity.
      String ticketId = ticketingProvider.createTicket(
          toCorrelationId(activity), description, shortDescription, null, false, null);

      // Saving the row is what makes process() poll this ticket and lets applyStatusByIds find it.
      create(activity, ticketId);
    } catch (TicketImportStateError ex) {
      logger.warn(ex.getMessage());
      logService.logBySystemUser(LogLevel.WARN,
          "Activity ticket '" + ex.getTicketId() + "' creation failed due to error",
          ex.getMessage());
      // The cancellation message names the provider and the ticket id carried by the exception.
      agentTaskItemTicketingHelper.changePendingItemsStatusToCancelled(activity.getTasks(),
          Messages.message("service_external_ticket_unknown_error", new String[]{ticketingProvider.readName(), ex.getTicketId()}));
    }

  }

  @Measure
  @Scheduled(fixedDelay = 1 * 60 * 1000L) // every minute
  @Transactional
  @PermitAll
  public void process() {
    // The mode name is upper-cased, so "auto" in the properties matches AUTO. In EXTERNAL mode
    // decisions only arrive through applyStatusByIds, and this early return also leaves
    // processIndex unchanged.
    ApprovalMode approvalMode = ApprovalMode.valueOf(properties.getItsmApprovalMode().toUpperCase());
    if (ApprovalMode.EXTERNAL.equals(approvalMode)) {
      return;
    }

    // The polling body is passed to invokeSecured together with the system user read from
    // SystemUserService.
    userLoginTemplate.invokeSecured(() -> {
      TicketingProviderConfigurations configurations = ticketingProvider.readConfigurations();
      // Polling happens only on runs whose index is a multiple of the interval. With an interval
      // of 5, runs 0, 5, 10 and so on poll, and the four runs in between only count.
      if (configurations.isEnabled() && processIndex % configurations.getPollingIntervalMinutes() == 0) {
        // Every stored row is handled in this one transaction, including deletions made by the
        // outcome handlers.
        for (ExternalTicket externalTicket : externalTicketRepository.findAll()) {
          process(externalTicket, approvalMode);
        }
      }
      // The counter advances even when the provider is disabled or the run was skipped, so the
      // interval counts wall-clock runs.
      processIndex++;
      return null;
    }, systemUserService.readSystemUser());
  }

  @Transactional
  @PermitAll
  @Override
  public boolean applyStatusByIds(String ticketId, String correlationId, ExternalTicketStatus.Status statusEnum, String reason) {
    ExternalTicket ticket = null;

    // The ticket id takes priority, and the correlation id is only used when the ticket id is
    // null.
    if (ticketId != null) {
      ticket = externalTicketRepository.findByTicketId(ticketId);
    } else {
      Long activityId = findActivityIdFromCorrelationId(correlationId);
      if (activityId != null) {
        ticket = externalTicketRepository.findByActivityId(activityId);
      }
    }

    // A null ticket leads to false, which lets the controller try its next handler instead of
    // failing at once.
    if (ticket != null) {
      LogLevel logLevel = LogLevel.AUDIT;
      String details = null;

      // Only APPROVED and REJECTED are accepted, and any other status throws after the ticket was
      // found and before anything is changed.
      switch (statusEnum) {
        case APPROVED:
          approved(ticket.getTicketId(), ticket);
          break;
        case REJECTED:
          rejected(ticket.getTicketId(), ticket);
          // Rejections are logged as warnings, and the caller's reason is attached only when it is
          // non-empty.
          logLevel = LogLevel.WARN;
          if (!StringUtils.isEmpty(reason)) {
            details = "Rejection reason: " + reason;
          }
          break;
        default:
          throw new IllegalArgumentException("Illegal approval status: '" + statusEnum + "', only 'approved' or 'rejected' is allowed");
      }

      // The entry is logged by the calling user, not the system user. For example, "Activity #42
      // was rejected".
      logService.log(logLevel, "Activity #" + ticket.getActivity().getId() + " was " +
          statusEnum.name().toLowerCase(), details, authorizationService.readLoggedInUser());
      return true;
    }

    return false;
  }

  /**
   * @return null if cannot be read
   */
  private Long findActivityIdFromCorrelationId(String correlationId) {
    // Only the prefix length is cut off; the prefix text is not compared. BranoviaActivity_42 gives
    // 42, while short or non-numeric input gives null.
    if (correlationId == null) {
      return null;
    }
    try {
      // Any failure, such as substring on a too-short string or a non-numeric rest, is caught and
      // becomes null.
      return Long.valueOf(correlationId.substring(CORRELATION_ID_PREFIX.length()));
    } catch (Exception ignored) {
      return null;
    }
  }

  private void process(ExternalTicket externalTicket, ApprovalMode approvalMode) {
    // AUTO mode approves without contacting the provider and logs the approval by the system user.
    if (ApprovalMode.AUTO.equals(approvalMode)) {
      approved(externalTicket.getTicketId(), externalTicket);
      logService.logBySystemUser(LogLevel.AUDIT, "Activity #" + externalTicket.getActivity().getId() + " was approved automatically", "");
    } else {
      // The timeout counts from the activity's create date, and it is checked before the provider
      // is asked, so an expired ticket is dropped even if it was approved remotely.
      if (isTimedOut(externalTicket.getActivity().getCreateDate())) {
        timeout(externalTicket);
      } else {
        try {
          // The provider's displayable id, not the stored ticket id, is used in the log lines and
          // messages below.
          ExternalTicketStatus ticketStatus = ticketingProvider.readStatus(
              toCorrelationId(externalTicket.getActivity()), externalTicket.getTicketId());

          switch (ticketStatus.getStatus()) {
            case APPROVED:
              approved(ticketStatus.getDisplayableId(), externalTicket);
              logChangeTicketStatus(LogLevel.AUDIT, ticketStatus.getDisplayableId(), "approved");
              break;
            case REJECTED:
              rejected(ticketStatus.getDisplayableId(), externalTicket);
              logChangeTicketStatus(LogLevel.WARN, ticketStatus.getDisplayableId(), "rejected");
              break;
            case PENDING:
              // A pending ticket keeps its row and is polled again on the next polling run.
              pending(ticketStatus.getDisplayableId(), externalTicket);
              break;
            case NOT_FOUND:
              notFound(ticketStatus.getDisplayableId(), externalTicket);
              logChangeTicketStatus(LogLevel.WARN, ticketStatus.getDisplayableId(), "not found");
              break;
            case UNKNOWN:
              unknown(ticketStatus.getDisplayableId(), externalTicket);
              logChangeTicketStatus(LogLevel.WARN, ticketStatus.getDisplayableId(), "unknown");
              break;
            case CANCELLED:
              cancel(ticketStatus.getDisplayableId(), externalTicket);
              logChangeTicketStatus(LogLevel.WARN, ticketStatus.getDisplayableId(), "cancelled");
              break;
            // FAILED and DONE only write a log entry, and the row stays, so the ticket is polled
            // again on the next polling run.
            case FAILED:
              logChangeTicketStatus(LogLevel.WARN, ticketStatus.getDisplayableId(), "failed");
              break;
            case DONE:
              logChangeTicketStatus(LogLevel.INFO, ticketStatus.getDisplayableId(), "done");
              break;
            default:
              throw new IllegalStateException("Failed to process ticket with status " + ticketStatus +
                  "since it is not supported by the system.  Enhance your logic.");
          }
        } catch (IOException | BranoviaException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Couldn't retrieve the status of ticket " + externalTicket.getTicketId() +
                " by the ticketing provider due to: " + e);
          }
        }
      }
    }
  }

  private void logChangeTicketStatus(LogLevel logLevel, String displayableId, String status) {
    // The entry is logged by the system user because polling has no calling user.
    logService.logBySystemUser(logLevel, "Activity ticket '" + displayableId + "' was changes status to " + status, "");
  }

  private static String toCorrelationId(Activity activity) {
    // For example, an activity with id 42 gives BranoviaActivity_42.
    return CORRELATION_ID_PREFIX + activity.getId();
  }

  private boolean isTimedOut(Date date) {
    // A timeout of 24 hours allows 86,400,000 ms, and the check is true only when the elapsed time
    // is strictly greater than that.
    return (timeService.readCurrentTimeMs() - date.getTime()) > ticketingProvider.readConfigurations().getApprovalTimeoutHours() * HOUR_IN_MS;
  }

  private void timeout(ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket " + externalTicket.getTicketId() + " is pending approval for too long and will not be polled anymore");
    }

    externalTicketRepository.delete(externalTicket);
    // The cancellation message names the provider and the stored ticket id.
    agentTaskItemTicketingHelper.changePendingItemsStatusToCancelled(externalTicket.getActivity().getTasks(),
        Messages.message("service_external_ticket_polling_timeout", new String[]{ticketingProvider.readName(), externalTicket.getTicketId()}));
  }

  private void approved(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket '" + idToPresent + "' is approved.");
    }

    externalTicketRepository.delete(externalTicket); // remove it from the poll loop

    // Approval calls changePendingItemsStatusToUnknown, while the other final outcomes cancel the
    // tasks.
    agentTaskItemTicketingHelper.changePendingItemsStatusToUnknown(externalTicket.getActivity().getTasks());
  }

  private void cancel(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket '" + idToPresent + "' is cancelled.");
    }

    externalTicketRepository.delete(externalTicket); // remove it from the poll loop

    // Unlike the other outcomes, cancel reuses the same helper call as create with CANCELLED and
    // passes no message, and its returned text is ignored.
    agentTaskItemTicketingHelper.changeTicketableItemsStatus(externalTicket.getActivity().getTasks(), AgentTaskItemStatus.CANCELLED);
  }

  private void rejected(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket '" + idToPresent + "' is rejected.");
    }

    externalTicketRepository.delete(externalTicket); // remove it from the poll loop

    // Rejection, not-found, unknown status and timeout all cancel the pending tasks, each with its
    // own localized message naming the provider and the ticket id.
    agentTaskItemTicketingHelper.changePendingItemsStatusToCancelled(externalTicket.getActivity().getTasks(),
        Messages.message("service_external_ticket_rejected", new String[]{ticketingProvider.readName(), idToPresent}));
  }

  /**
   * Only logs, because the row must stay to be polled again.
   */
  private void pending(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket '" + idToPresent + "' is pending approval.");
    }
  }

  private void notFound(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket '" + idToPresent + "' doesn't exist.");
    }

    externalTicketRepository.delete(externalTicket); // remove it from the poll loop

    agentTaskItemTicketingHelper.changePendingItemsStatusToCancelled(externalTicket.getActivity().getTasks(),
        Messages.message("service_external_ticket_not_found", new String[]{ticketingProvider.readName(), idToPresent}));
  }

  private void unknown(String idToPresent, ExternalTicket externalTicket) {
    if (logger.isDebugEnabled()) {
      logger.debug("External ticket " + idToPresent + " is in unknown status.");
    }

    externalTicketRepository.delete(externalTicket); // remove it from the poll loop

    agentTaskItemTicketingHelper.changePendingItemsStatusToCancelled(externalTicket.getActivity().getTasks(),
        Messages.message("service_external_ticket_unknown_error", new String[]{ticketingProvider.readName(), idToPresent}));
  }

  /**
   * Links the activity with the provider's ticket id. This is the only place in the file that
   * saves a row, and findAll, findByTicketId and findByActivityId later read it.
   */
  private void create(Activity activity, String ticketId) {
    ExternalTicket externalTicket = new ExternalTicket();
    externalTicket.setActivity(activity);
    externalTicket.setTicketId(ticketId);
    externalTicketRepository.save(externalTicket);
  }
}
