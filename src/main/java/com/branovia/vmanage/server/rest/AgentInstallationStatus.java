/*
 * Lists the states an agent installation can be reported in.
 */
package com.branovia.vmanage.server.rest;

public enum AgentInstallationStatus {
	STOPPED,
	RUNNING,
	ERROR,
	INITIALIZING,
    ALERTED,
    AS_PACKAGE
}
