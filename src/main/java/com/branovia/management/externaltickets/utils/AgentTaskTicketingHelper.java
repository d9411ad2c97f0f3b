/*
 * Decides whether an agent task needs an external ticket. REMOVE, REMOVE_VLINK and INSTALL_VLINK
 * tasks always do, START tasks only when one of their items has an agent package, and every other
 * action does not.
 */
package com.branovia.management.externaltickets.utils;

import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AgentTaskTicketingHelper {

    public boolean isTicketable(final AgentTask task) {
        boolean result = false;
        switch (task.getAction()) {
            case REMOVE:
            case REMOVE_VLINK:
            case INSTALL_VLINK:
                result = true;
                break;
            case START:
                result = isDeployment(task.getItems());
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private boolean isDeployment(final List<AgentTaskItem> items) {
        boolean isDeploymentRequired = false;

        // Stops at the first item with a package; an empty item list gives false.
        for (AgentTaskItem taskItem : items) {
            if (taskItem.getAgentPackage() != null) {
                isDeploymentRequired = true;
                break;
            }
        }
        return isDeploymentRequired;
    }
}
