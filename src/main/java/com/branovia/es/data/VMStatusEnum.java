/*
 * Enumerates three virtual machine power states: running, powered off and suspended.
 */
package com.branovia.es.data;

public enum VMStatusEnum {
	Running, PoweredOff, Suspended;
}
