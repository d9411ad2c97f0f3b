/*
 * Four constants whose ordinal() follows the order NEW, PENDING, IN_PROGRESS, COMPLETED.
 */
package com.branovia.patchgovernance.dtos;

public enum RemediationPlanState 
{
	NEW,
	PENDING,
	IN_PROGRESS,
	COMPLETED
}
