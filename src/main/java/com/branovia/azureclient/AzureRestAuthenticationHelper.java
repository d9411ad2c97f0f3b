package com.branovia.azureclient;

/**
 * Interface for modules whose job is to get a valid OAuth token if & when needed.
 */
public interface AzureRestAuthenticationHelper {
    /**
     * Callers get the token through this method, and implementations decide when a new one must be
     * fetched.
     */
    String ensureAndGetToken();
}
