/*
 * Holds a policy rule's two states, enabled or disabled.
 */
package com.branovia.model.shared;

public enum PolicyRuleStatus {
	ENABLED,
	DISABLED,;
}
