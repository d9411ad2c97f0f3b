/*
 * Checked exception that carries the id of the ticket involved alongside its message.
 */
package com.branovia.management.externaltickets.exceptions;

public class TicketImportStateError extends Exception {

    String ticketId;

    public TicketImportStateError(String ticketId, String msg) {
        super(msg);
        this.ticketId = ticketId;
    }

   public String getTicketId() {
        return ticketId;
   }
}
