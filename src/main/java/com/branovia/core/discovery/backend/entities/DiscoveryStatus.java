package com.branovia.core.discovery.backend.entities;

/**
 * Backend discovery related status.
 */
public enum DiscoveryStatus {
    /**
     * Declaration order fixes ordinal() and compareTo, so append new constants at the end.
     */
    NONE,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
