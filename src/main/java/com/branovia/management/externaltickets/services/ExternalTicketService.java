/*
 * Service contract for activity-linked external tickets: create one from an Activity, run a
 * processing pass, and apply a status to a ticket found by its ids.
 */
package com.branovia.management.externaltickets.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.model.Activity;
import com.branovia.model.shared.exceptions.BranoviaException;

public interface ExternalTicketService {

    void create(Activity activity) throws BranoviaException;

    void process();

    boolean applyStatusByIds(String displayableId, String ticketSysId, ExternalTicketStatus.Status outputTicketStatus, String outputTicketErrorMessage);
}
