/*
 * Backend counterpart of the service check for SHOULD_NOT_EXIST rules: it accepts only rules whose
 * backend resolves. An endpoint candidate is kept only when a backend discovery entry matches its
 * IP together with its host name or name. It shares the TOOL_SHOULD_NOT_BE_INSTALLED type with
 * ToolServiceShouldNotBeInstalledEvaluator.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.google.common.base.Strings;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolShouldNotBeInstalledOnBackendEvaluator extends GeneralBackendComplianceEvaluator {

	@Autowired
	private BackendHelper backendHelper;
	@Autowired
	private BackendDiscoveryService backendDiscoveryService;
	
	@Override
	protected boolean acceptRule(ComplianceRule rule) {
		// The backend is resolved here and again for each endpoint in acceptException.
		return rule.getCondition() == ComplianceCondition.SHOULD_NOT_EXIST &&
				backendHelper.resolveBackendByRule(rule) != null			
;	}
	
	@Override
	protected boolean acceptException(ComplianceRule rule, EndpointServer endpoint) {
		boolean thereIsDataFromBackend = false;
		//check if there is backend of given ad for rule if no the data are only from machine
		String ip = getIp(endpoint);
		// Unlike ToolNotInstalledEvaluator, a missing IP or backend rejects the exception, because
		// nothing proves the tool is on the backend.
		if( !Strings.isNullOrEmpty(ip) 
		   && rule.getAgentPackage().getBackend() != null 
		   && backendHelper.resolveBackendByRule(rule) != null){
			// This query has the same shape as the backend lookup in ToolNotInstalledEvaluator. It
			// matches serverIp by like, and serverHost or serverName by equality.
			String backendQuery = String.format("{\"serverIp\" : {\"$like\" : \"%s\"}, \"$or\" :[{\"serverHost\" : \"%s\"}, {\"serverName\" : \"%s\"}]}",
					ip, endpoint.getHostName(), endpoint.getName());
			JsonQuery filter = new JsonQuery(new Filter(backendQuery));
			//check if found in any backend database
			thereIsDataFromBackend = backendDiscoveryService.search(filter).getTotalResults() > 0l;
		}
		// The exception is accepted only when the backend actually lists this endpoint.
		return thereIsDataFromBackend;
	}

	@Override
	protected String getBackendQuery(ComplianceRule rule) {
		return "{}";
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_SHOULD_NOT_BE_INSTALLED;
	}

	
}
