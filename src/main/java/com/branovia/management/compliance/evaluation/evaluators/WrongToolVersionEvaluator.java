/*
 * Reports as WRONG_TOOL_VERSION the powered-on endpoints that run the rule's agent at a different
 * version and lack the package. The coarse query is narrowed by the deployment helper, as in
 * ToolNotInstalledEvaluator. The per-endpoint backend check is delegated to that evaluator, so
 * endpoints already found on the package's backend are dropped in the same way.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.compliance.evaluation.helpers.ComplianceDeploymentEvaluatorHelper;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WrongToolVersionEvaluator extends GeneralComplianceEvaluator {
	
	/**
	 * The $ne on agentVersion splits endpoints from WrongToolServiceEvaluator. For a rule at
	 * version 2.1, an endpoint running the agent at 2.0 matches here, while one at 2.1 matches the
	 * service check instead.
	 */
	private static final String QUERY_TEMPLATE = "{\"$and\":[" +
			"{\"powerState\":\"ON\"}," +
			"{\"agentInstallations\":{\"$nin\":{\"packageName\":\"%s\"}}}," +
			" {\"agentName\":\"%s\"},"+
			" {\"agentVersion\":{\"$ne\":\"%s\"}}" +
			"]}";

	@Autowired
	private ToolNotInstalledEvaluator toolNotInstalledEvaluator;
	
	@Autowired
	private ComplianceDeploymentEvaluatorHelper deploymentEvaluatorHelper;
	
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
		return ComplianceExceptionType.WRONG_TOOL_VERSION;
	}
	
	@Override
	protected boolean acceptException(ComplianceRule rule, EndpointServer endpoint) {
		// Delegating keeps the backend-registration logic in one place. Changes to
		// ToolNotInstalledEvaluator.acceptException also change this evaluator's results.
		return toolNotInstalledEvaluator.acceptException(rule, endpoint);
	}
	
	@Override
	protected JsonQuery updateCoarseQuery(ComplianceRule rule, JsonQuery result) {
		return deploymentEvaluatorHelper.updateQueryWithDeploymentAbility(rule, result);
	}
}
