/*
 * Flags powered-on endpoints that lack the rule's agent package, for SHOULD_EXIST rules applied to
 * a service. The coarse query is narrowed by the deployment helper. acceptException then drops
 * candidates that the package's backend already has a discovery entry for. Only when no backend
 * data exists does the exception stand, because otherwise the data comes from the machine alone.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.google.common.base.Strings;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.management.compliance.evaluation.helpers.ComplianceDeploymentEvaluatorHelper;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolNotInstalledEvaluator extends GeneralComplianceEvaluator {

	/**
	 * The two %s slots receive, in order, the package full name and the agent name from getQuery.
	 * The $nin applies to the pair of package name and name together.
	 */
	private static final String QUERY_TEMPLATE = "{\"$and\":[" +
			"{\"powerState\":\"ON\"}," +
			"{\"agentInstallations\":{\"$nin\":{\"$and\":[" +
			"{\"packageName\":\"%s\"}," +
			"{\"name\":\"%s\"}]}}}" +
			"]}";

	@Autowired
	private ComplianceDeploymentEvaluatorHelper deploymentEvaluatorHelper;
	
	@Autowired
	private BackendHelper backendHelper;
	
	@Autowired
	private BackendDiscoveryService backendDiscoveryService;

	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
	}

	@Override
	protected String getQuery(ComplianceRule rule) {
		return String.format(QUERY_TEMPLATE, rule.getAgentPackage().getFullName(), rule.getAgentPackage().getAgent().getName());
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_NOT_INSTALLED;
	}

	@Override
	protected boolean acceptException(ComplianceRule rule, EndpointServer endpoint) {
		boolean thereIsDataFromBackend = false;
		//check if there is backend of given ad for rule if no the data are only from machine
		if( rule.getAgentPackage().getBackend() != null && backendHelper.resolveBackendByRule(rule) != null){
			String ip = getIp(endpoint);
			// An endpoint without an IP cannot be matched against backend entries, so its
			// exception is accepted.
			if(!Strings.isNullOrEmpty(ip)){
				// Matches entries whose serverIp is like the endpoint IP and whose serverHost or
				// serverName equals the endpoint's host name or name. The values are inserted
				// without escaping.
				String backendQuery = String.format("{\"serverIp\" : {\"$like\" : \"%s\"}, \"$or\" :[{\"serverHost\" : \"%s\"}, {\"serverName\" : \"%s\"}]}",
						ip, endpoint.getHostName(), endpoint.getName());
				JsonQuery filter = new JsonQuery(new Filter(backendQuery));
				thereIsDataFromBackend = backendDiscoveryService.search(filter).getTotalResults() > 0l;
			}
		}
		// Inverted, because finding the endpoint on the backend means the tool is present there.
		return !thereIsDataFromBackend;
	}
	
	@Override
	protected JsonQuery updateCoarseQuery(ComplianceRule rule, JsonQuery result) {
		return deploymentEvaluatorHelper.updateQueryWithDeploymentAbility(rule, result);
	}
}
