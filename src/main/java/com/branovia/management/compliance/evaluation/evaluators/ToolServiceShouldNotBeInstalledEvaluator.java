/*
 * Reports as TOOL_SHOULD_NOT_BE_INSTALLED the powered-on endpoints that have the rule's package
 * installed and run the rule's agent. It applies to SHOULD_NOT_EXIST rules aimed at a service or
 * with no target set.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

@Component
public class ToolServiceShouldNotBeInstalledEvaluator extends GeneralComplianceEvaluator {
	
	/**
	 * The slots take the package full name and then the agent name, in the order used by getQuery.
	 */
	public static final String QUERY_TEMPLATE = "{\"$and\":[" +
			"{\"powerState\":\"ON\"},"+
			"{\"agentInstallations\":{\"$in\":{\"packageName\":\"%s\"}}}," +
			"{\"agentName\":\"%s\"}" +
			"]}";
	
	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		// A rule with no appliedFor value is treated like a service rule.
		return rule.getCondition() == ComplianceCondition.SHOULD_NOT_EXIST &&
				(rule.getAppliedFor() == AppliedFor.SERVICE ||
				 rule.getAppliedFor() == null);

	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_SHOULD_NOT_BE_INSTALLED;
	}

	@Override
	protected String getQuery(ComplianceRule rule) {
		return String.format(QUERY_TEMPLATE,  rule.getAgentPackage().getFullName(), rule.getAgentPackage().getAgent().getName());
	}
}
