package com.branovia.model.shared;

/**
 * Whether the connector is installed on the endpoint; stored by name.
 */
public enum VLinkStatus {
    INSTALLED,
    NOT_INSTALLED
}
