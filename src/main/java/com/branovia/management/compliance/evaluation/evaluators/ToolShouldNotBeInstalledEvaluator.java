/*
 * Selects TOOL-scoped SHOULD_NOT_EXIST rules, turns each one into a JSON filter over powered-on
 * endpoints by agent name, and labels the matches with the TOOL_SHOULD_NOT_BE_INSTALLED type.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Handles TOOL-scoped SHOULD_NOT_EXIST rules. It matches any powered-on endpoint running an agent
 * with the tool's name, whichever package installed it.
 */
@Component
public class ToolShouldNotBeInstalledEvaluator extends GeneralComplianceEvaluator {
	
	public static final String QUERY_TEMPLATE = "{\"$and\":[" +
			"{\"powerState\":\"ON\"},"+
			"{\"agentName\":\"%s\"}" +
			"]}";
	
	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		return rule.getCondition() == ComplianceCondition.SHOULD_NOT_EXIST &&
				rule.getAppliedFor() == AppliedFor.TOOL;
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_SHOULD_NOT_BE_INSTALLED;
	}

	@Override
	protected String getQuery(ComplianceRule rule) {
		// Backslashes are escaped before quotes, because the reverse order would double the
		// backslash added in front of each quote. For example, the name a"b becomes a\"b, so the
		// JSON string ends only at the template's own closing quote.
		return String.format(QUERY_TEMPLATE, rule.getTool().getName().replace("\\", "\\\\").replace("\"", "\\\""));
	}
}
