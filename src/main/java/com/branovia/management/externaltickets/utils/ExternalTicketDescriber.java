/*
 * Builds the localized text of an external ticket request for an agent task. describe maps each of
 * four actions to a message naming the operation, and getDescription puts it into a request
 * template. The template also gets the logged-in user's name, the count of distinct endpoint
 * servers and their sorted, comma-joined names. Any other action raises IllegalStateException.
 */
package com.branovia.management.externaltickets.utils;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalTicketDescriber {

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Handles exactly the actions AgentTaskTicketingHelper can report as ticketable, so a task it
     * accepts never reaches the default branch.
     */
    public String describe(final AgentTaskAction action, final List<AgentTaskItem> items) {
        String description;
        switch (action) {
            case START:
                description = describeDeployAgent(items);
                break;
            case REMOVE:
                description = describeRemoveAgent(items);
                break;
            case REMOVE_VLINK:
                description = describeRemoveConnector(items);
                break;
            case INSTALL_VLINK:
                description = describeDeployConnector(items);
                break;
            default:
                throw new IllegalStateException("Cannot describe the action " + action
                        + " since it is not supported for external ticket description.");
        }

        return description;
    }

    private String describeRemoveConnector(final List<AgentTaskItem> items) {
        return getDescription(Messages.message("service_remove_branovia"), items);
    }

    private String describeDeployConnector(final List<AgentTaskItem> items) {
        return getDescription(Messages.message("service_deploy_branovia"), items);
    }

    private String describeDeployAgent(final List<AgentTaskItem> items) {
        return getDescription(Messages.message("service_deploy_service"), items);
    }

    private String describeRemoveAgent(final List<AgentTaskItem> items) {
        return getDescription(Messages.message("service_remove_service"), items);
    }

    private String getDescription(final String action, List<AgentTaskItem> items) {
        List<String> serversNames = getServerNames(items);

        // Template arguments in order: user name, operation text, server count as text and the
        // joined names. For items on servers "b", "a", "b" they are count "2" and names "a,b".
        return Messages.message("service_external_ticket_request_description", authorizationService
                .readLoggedInUser().getUsername(), action, Integer.toString(serversNames.size()),
                StringUtils.join(serversNames, ","));
    }

    /**
     * Returns an empty list when items is null or no item has an endpoint server. The template
     * then gets count "0" and an empty name list.
     */
    private List<String> getServerNames(final List<AgentTaskItem> items) {
        List<String> result = Collections.emptyList();
        if (items != null) {
            // The set drops duplicate names, so the count reflects distinct servers.
            Set<String> serverNames = new HashSet<String>();
            for (AgentTaskItem agentTaskItem : items) {
                EndpointServer endpointServer = agentTaskItem.getEndpointServer();
                if (endpointServer != null) {
                    serverNames.add(endpointServer.getName());
                }
            }

            if (!serverNames.isEmpty()) {
                result = new ArrayList<String>(serverNames.size());
                result.addAll(serverNames);
                // HashSet order is unspecified, so sorting keeps the name list and ticket text
                // stable between calls.
                Collections.sort(result);
            }
        }

        return result;
    }

}
