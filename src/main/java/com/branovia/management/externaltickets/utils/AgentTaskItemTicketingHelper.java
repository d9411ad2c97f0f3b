/*
 * Changes the status of items on agent tasks that qualify for an external ticket and builds one
 * combined ticket description for them. Each public method passes its arguments to the private
 * changeTicketableItemsStatus. That method filters tasks through AgentTaskTicketingHelper,
 * rewrites item statuses via changeStatus, and asks ExternalTicketDescriber for one description
 * per qualifying task.
 */
package com.branovia.management.externaltickets.utils;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentTaskItemTicketingHelper {

    @Autowired
    private ExternalTicketDescriber ticketDescriber;

    @Autowired
    private TimeService timeService;

    @Autowired
    private AgentTaskTicketingHelper agentTaskTicketingHelper;

    /**
     * An empty message means items become UNKNOWN without any error data or date being recorded.
     */
    public String changePendingItemsStatusToUnknown(List<AgentTask> agentTasks) {
        return changeTicketableItemsStatus(agentTasks, AgentTaskItemStatus.PENDING_APPROVAL,
                AgentTaskItemStatus.UNKNOWN, "");
    }

    public String changePendingItemsStatusToCancelled(List<AgentTask> agentTasks, String cancelMessage) {
        return changeTicketableItemsStatus(agentTasks, AgentTaskItemStatus.PENDING_APPROVAL,
                AgentTaskItemStatus.CANCELLED, cancelMessage);
    }

    public String changeTicketableItemsStatus(final List<AgentTask> agentTasks, final AgentTaskItemStatus toStatus) {
        // A null source status makes every item change whatever its current status is.
        return changeTicketableItemsStatus(agentTasks, null, toStatus, "");
    }

    private String changeTicketableItemsStatus(final List<AgentTask> agentTasks, final AgentTaskItemStatus fromStatus,
            final AgentTaskItemStatus toStatus, final String errorMessage) {
        StringBuilder aggregatedDescription = new StringBuilder();
        String description = null;
        for (AgentTask task : agentTasks) {
            if (agentTaskTicketingHelper.isTicketable(task)) {
                changeStatus(task.getItems(), fromStatus, toStatus, errorMessage);
                // Descriptions are joined in task order, each followed by a newline, so two
                // qualifying tasks give "d1\nd2\n".
                description = ticketDescriber.describe(task.getAction(), task.getItems());
                aggregatedDescription.append(description).append("\n");
            }
        }
        // null when none of the tasks was ticketable
        return description == null ? null : aggregatedDescription.toString();
    }

    private void changeStatus(final Collection<AgentTaskItem> agentTaskItems, final AgentTaskItemStatus from,
            final AgentTaskItemStatus newStatus, final String errorMessage) {
        for (AgentTaskItem agentTaskItem : agentTaskItems) {
            // A null `from` matches every item; otherwise only items whose current status equals
            // `from` change.
            if (from == null || agentTaskItem.getStatus().equals(from)) {
                agentTaskItem.setStatus(newStatus);
                // Error data and a start/end date are recorded only with a non-empty message, as
                // in cancellation, so the item keeps the reason and the time it ended.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    agentTaskItem.setErrorData(errorMessage);
                    agentTaskItem.updateStartEndDateIfNull(timeService.readCurrentDate());
                }
            }
        }

    }

}
