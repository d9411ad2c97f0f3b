/*
 * Two targeting kinds, CLIENT and SERVER, with no fields or behavior.
 */
package com.branovia.patchgovernance.entities;

public enum WsusTargeting {
	CLIENT, SERVER
}
