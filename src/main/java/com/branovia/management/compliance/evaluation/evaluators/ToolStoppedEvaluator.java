/*
 * Reports as TOOL_STOPPED the endpoints the template selects. Only the query varies per rule; the
 * rule filter and exception type are fixed.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Applies to SHOULD_EXIST rules applied for a service. It finds powered-on endpoints with
 * this package in STOPPED state.
 */
@Component
public class ToolStoppedEvaluator extends GeneralComplianceEvaluator {
	
	/**
	 * All three conditions must hold. %d needs an integral package id, or String.format throws.
	 */
	public static final String QUERY_TEMPLATE = "{\"$and\":[" +
		    "{\"powerState\":\"ON\"},"+
	        "{\"installationPackageId\":%d},"+
	        "{\"installationStatus\":\"STOPPED\"}"+
	        "]}";

	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
	}

	@Override
	protected String getQuery(ComplianceRule rule) {
		return String.format(QUERY_TEMPLATE, rule.getAgentPackage().getId());
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_STOPPED;
	}

}
