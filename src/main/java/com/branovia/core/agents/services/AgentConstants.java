/*
 * Holds the string names of agent flags and supported features as shared constants; the private
 * constructor keeps the class from being instantiated.
 */
package com.branovia.core.agents.services;

public final class AgentConstants {

    // Flags
    public static final String UNSTOPPABLE_FLAG_NAME = "UNSTOPPABLE";
    public static final String AGENTLESS_FLAG_NAME = "AGENTLESS";

    // Features
    public static final String SUPPORT_CERTIFICATE = "SSL_ROOT_CA";
    public static final String SUPPORT_MULTIPLE_CERTIFICATES = "MULTI_CERT";
    public static final String SUPPORT_CONFIGURABLE_LOGON_USER = "CONFIGURABLE_LOGON_USER";

    private AgentConstants() {
    }
}
