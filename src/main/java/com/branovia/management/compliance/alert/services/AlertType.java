package com.branovia.management.compliance.alert.services;

/**
 * AlertType - Select what kind of event has happened 
 */
public enum AlertType {
	EVALUATION_EXCEPTION, //  Exception occurred during evaluation
	REMEDIATION_EXCEPTION, // Exception occurred during remediation 
	SERVICE_TIMEOUT, // Service timed out waiting on an agent response
	/**
	 * Each restored type pairs with its exception type; SERVICE_TIMEOUT has no restored
	 * counterpart.
	 */
	EVALUATION_RESTORED, // Evaluation exception recovery
	REMEDIATION_RESTORED, // Operation recovered from a remediation exception
}
