package com.branovia.service;

/**
 * Notified when the agents discovery file content and version change.
 */
public interface ConfigurationChangeListener {
    void onDiscoveryConfigChange(String content, String version);
}
