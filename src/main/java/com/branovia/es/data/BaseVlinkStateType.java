/*
 * Platform kinds of a server; BaseServer's isVMWareMachine checks for VMWARE.
 */
package com.branovia.es.data;

public enum BaseVlinkStateType {
	VMWARE,
	AZURE,
	AMAZON,
	STANDALONE
}
