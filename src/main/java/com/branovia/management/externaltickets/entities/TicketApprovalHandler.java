/*
 * Single-method contract that maps a ticket id and the caller's identity to a boolean.
 */
package com.branovia.management.externaltickets.entities;

public interface TicketApprovalHandler {

    boolean apply(String ticketId, String authUsername, String authDirectory, String authLastName);
}
