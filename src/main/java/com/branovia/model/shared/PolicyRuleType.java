/*
 * Holds the two kinds of policy rule, passive and active.
 */
package com.branovia.model.shared;

public enum PolicyRuleType {
	PASSIVE,
	ACTIVE;
}
