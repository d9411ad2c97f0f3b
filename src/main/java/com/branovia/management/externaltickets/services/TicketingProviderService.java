/*
 * Ticketing provider contract that adds a fixed connection retry count of three.
 */
package com.branovia.management.externaltickets.services;

public interface TicketingProviderService extends TicketingProvider {
    int CONNECTION_TIMEOUT_RETRIES = 3;
}
