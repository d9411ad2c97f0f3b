package com.branovia.management.symphonysummit.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.services.TicketingProviderService;
import com.branovia.management.symphonysummit.entities.SymphonySummitConfig;
import com.branovia.management.symphonysummit.entities.SymphonySummitTicket;
import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;

/**
 * Adds configuration reading and ticket lookup to the generic ticketing provider contract.
 */
public interface SymphonySummitService extends TicketingProviderService {
	/**
	 * Get SymphonySummit configuration
	 * 
	 * Get the SymphonySummit configuration information for this Branovia instance
	 * 
	 * @return the SymphonySummit configuration
	 */
	public SymphonySummitConfig read();

	/*
	 * Get ticket details
	 * 
	 * Get ticket details for a given ticket number
	 * @param ticketId - the id of the ticket to query
	 * 
	 * @return a populated SymphonySummitTicket object with information retrieved from
	 * the SymphonySummit server.
	 */
	public SymphonySummitTicket getTicket(String ticketId) throws IOException, BranoviaException;

	/**
	 * Sets one ticket's status along with a comment; callers must handle both the boolean result
	 * and the declared BranoviaException or IOException.
	 */
	public boolean setTicketStatus(String ticketId, String comment, ExternalTicketStatus.Status status)
			throws BranoviaException, IOException;
}
