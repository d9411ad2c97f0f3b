/*
 * Read-only view of a ticketing provider's settings: enablement flags, host credentials, polling
 * and approval timing, and optional proxy connection details.
 */
package com.branovia.management.externaltickets.entities;

public interface TicketingProviderConfigurations {
    boolean isEnabled();

    public boolean isRemediationPlanEnabled();

    String getHostUrl();

    String getUserName();

    String getPassword();

    int getPollingIntervalMinutes();

    int getApprovalTimeoutHours();

    boolean isProxyEnabled();

    String getProxyHost();

    int getProxyPort();

    String getProxyPassword();

    String getProxyUsername();
}
