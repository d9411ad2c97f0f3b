/*
 * Two load states of a migration project: not loaded or ready.
 */
package com.branovia.amp;

public enum AzureMigrationProjectLoadStatus {
	NOT_LOADED,
	READY
}
