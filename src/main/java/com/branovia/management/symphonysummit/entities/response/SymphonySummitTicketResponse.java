/*
 * Binds the same OutputObject key as the generic response, but to an array of
 * SymphonySummitTicket, so Jackson maps each element of that JSON array to a ticket.
 */
package com.branovia.management.symphonysummit.entities.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.management.symphonysummit.entities.SymphonySummitTicket;

public class SymphonySummitTicketResponse extends SymphonySummitResponse {
	@JsonProperty("OutputObject")
	private SymphonySummitTicket[] tickets;
	
	/**
	 * @return this.tickets
	 */
	public SymphonySummitTicket[] getTickets() {
		return tickets;
	}

	/**
	 * @param tickets new value for this.tickets
	 */
	public void setTickets(SymphonySummitTicket[] tickets) {
		this.tickets = tickets;
	}
}
