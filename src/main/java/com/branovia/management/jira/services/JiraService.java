/*
 * Ticketing provider contract for Jira, adding one call that returns its JiraConfig entity.
 */
package com.branovia.management.jira.services;

import com.branovia.management.externaltickets.services.TicketingProviderService;
import com.branovia.management.jira.entities.JiraConfig;

public interface JiraService extends TicketingProviderService {

    public JiraConfig read();
}
