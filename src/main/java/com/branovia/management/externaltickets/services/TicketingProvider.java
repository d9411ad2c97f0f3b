/*
 * Contract that each ticketing back end implements: set up, create, reopen, update, close and
 * cancel tickets, and read their status, configuration and provider name. Custom values travel in
 * a properties map keyed by the snake_case property constants, and each key has a matching
 * display-name constant. Optional capabilities have default bodies that do nothing or report no
 * support: state updates, attaching configuration items, ticket templates and configuration item
 * mapping. A provider therefore overrides only what it offers.
 */
package com.branovia.management.externaltickets.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;
import java.util.Map;

public interface TicketingProvider {

    String REMEDIATION_PLAN_DESCRIPTION_PROPERTY = "remediation_plan_description";
    String EMERGENCY_REMEDIATION_PLAN_PROPERTY = "emergency_remediation_plan";
    String REQUESTED_BY_PROPERTY = "requested_by";
    String CONFIGURATION_ITEMS_PROPERTY = "configuration_items";

    /**
     * Display labels that match the property keys above one-to-one and in the same order.
     */
    String REMEDIATION_PLAN_DESCRIPTION_FIELD_NAME = "Remediation Plan Description";
    String EMERGENCY_REMEDIATION_PLAN_FIELD_NAME = "Emergency Remediation Plan";
    String REQUESTED_BY_FIELD_NAME = "Requested By";
    String CONFIGURATION_ITEMS_FIELD_NAME = "Configuration Items";

    void setup() throws BranoviaException;

    String createTicket(final String summary, final String description, final String fullSchedule, final Map<String, Object> properties, boolean isEmergency,
                        String additionalConfigurationItems) throws BranoviaException, TicketImportStateError;

    String reopenTicket(final String closedTicketId, final String summary, final String description, Map<String, Object> properties, boolean isEmergency,
                        String additionalConfigurationItems) throws IOException, BranoviaException, TicketImportStateError;

    String updateTicket(String ticketId, String summary, String description, Map<String, Object> properties, boolean sendNotifications, boolean abortOnFailure,
              String additionalConfigurationItems) throws IOException, BranoviaException, TicketImportStateError;

    TicketingProviderConfigurations readConfigurations();

    ExternalTicketStatus readStatus(String displayableId, String sysId) throws IOException, BranoviaException;

    String readName();

    boolean closeTicket(String ticketId, String closeDescription, Map<String, Object> properties);

    boolean cancelTicket(String ticketId, String cancelDescription, Map<String, Object> properties);

    default void updateState(String sysId) throws IOException {
        // Override to update the state; default is a no-op.
    }

    /**
     * Empty by default, so unless a provider overrides it, attaching a configuration item does
     * nothing and throws nothing.
     */
    default void addCiListToTicket(final String sysId, final String ciSysId) throws IOException{}

    /**
     * False by default, so template support is opt-in; convertTemplateNameToSysId likewise returns
     * null unless overridden.
     */
    default boolean supportCreateTicketTemplate() {
        return false;
    }

    default String convertTemplateNameToSysId(String name) {
        return null;
    }

    /**
     * Returns null by default, so a caller must check for null before mapping configuration items.
     */
    default ItsmCiMapper getItsmCiMapper(){
        return null;
    };
}
