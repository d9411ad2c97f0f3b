/*
 * Execution types for plugin descriptors, persisted by constant name.
 */
package com.branovia.core.backends.entities;

public enum DiscoveryType {
    BACKEND_CONSOLE_CLI,
    REMOTE_CLI,
}
