/*
 * Two-valued result of a reachability check, stored by name on the workflow.
 */
package com.branovia.amp;

public enum AzureNetworkStatus {
	REACHABLE,
	UNREACHABLE
	;
}
