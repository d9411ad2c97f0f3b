package com.branovia.automation.tasks.dtos;

/**
 * Server connection or power state. BAD_CREDENTIALS is a state of its own.
 */
public enum AutomationServerState {

    CONNECTED,
    POWERED_OFF,
    POWERED_ON,
    DISCONNECTED,
    BAD_CREDENTIALS

}
