/*
 * Three connector communication modes: enabled, disabled, or for connect only.
 */
package com.branovia.model.shared;

public enum ConnectorCommunication {
	ENABLED, DISABLED, FOR_CONNECT_ONLY
}
