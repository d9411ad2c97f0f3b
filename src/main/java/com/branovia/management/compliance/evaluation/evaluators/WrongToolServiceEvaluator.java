/*
 * For SHOULD_EXIST service rules, finds powered-on endpoints that run the rule's agent name at
 * exactly the rule's version but whose agentInstallations lack the package name. These are
 * reported as WRONG_TOOL_SERVICE. It differs from WrongToolVersionEvaluator only in requiring the
 * version to be equal rather than different.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AgentPackage;

import org.springframework.stereotype.Component;

@Component
public class WrongToolServiceEvaluator extends GeneralComplianceEvaluator {
	
	/**
	 * The slots take, in order, the package full name, the agent name and the agent version. They
	 * are inserted without escaping.
	 */
	private static final String QUERY_TEMPLATE = "{\"$and\":[" +
			"{\"powerState\":\"ON\"}," +
			"{\"agentInstallations\":{\"$nin\":{\"packageName\":\"%s\"}}}," +
			" {\"agentName\":\"%s\"},"+
			" {\"agentVersion\":\"%s\"}" +
			"]}";
	
	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
	}
	
	@Override
	protected String getQuery(ComplianceRule rule) {
		AgentPackage agentPackage = rule.getAgentPackage();
		Agent agent = agentPackage.getAgent();
		return String.format(QUERY_TEMPLATE, agentPackage.getFullName(), agent.getName(), agent.getVersion());
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.WRONG_TOOL_SERVICE;
	}
}
