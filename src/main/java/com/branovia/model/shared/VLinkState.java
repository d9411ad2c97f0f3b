package com.branovia.model.shared;

/**
 * The connector's connection to the server; stored by name.
 */
public enum VLinkState {
    CONNECTED,
    NOT_CONNECTED,
    CONNECTOR_DOWN
}
