package com.branovia.management.compliance.rules.entities;

/**
 * The compliance severity of a compliance mismatch for a rule
 *
 */
public enum ComplianceSeverity {

	/**
	 * A low severity mismatch
	 */
	LOW,

	/**
	 * A medium severity mismatch
	 */
	MEDIUM,

	/**
	 * A high severity mismatch
	 */
	HIGH
}
