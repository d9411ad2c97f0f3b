package com.branovia.model.shared;

/**
 * Why an endpoint server can't be managed.
 */
public enum UnmanageCause {
	NO_VALID_CREDENTIALS,
	BLOCKED_BY_QUESTION,
	TOOLS_NOT_RUNNING,
	OLD_TOOLS_VERSION
}
