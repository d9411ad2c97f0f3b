package com.branovia.service;

/**
 * Notified when the discovery configuration for an endpoint server and vagent type changes.
 */
public interface ConfigurationChangeListener {
    void onDiscoveryConfigChange(String endpointServerName, String vagentType);
}
