package com.branovia.vmanage.server.rest;

/**
 * Possible states of a VM. Reordering the constants changes ordinal() and values() order.
 */
public enum VmStatus {
	OK,
	UNACCESSIBLE,
	UNKNOWN,
	BLOCKED_BY_QUESTION, // VM is blocked by a question
	INVALID_CREDENTIALS
}
