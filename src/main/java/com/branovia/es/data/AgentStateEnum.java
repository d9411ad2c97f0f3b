/*
 * Plain set of agent lifecycle states, used by Agent's status fields.
 */
package com.branovia.es.data;

public enum AgentStateEnum {

	NOT_INSTALLED,
	INSTALLED,
	RUNNING,
	STARTING,
	STOPPING,
	INIT,
	PENDING_RESTART,
	STOPPED;
}
