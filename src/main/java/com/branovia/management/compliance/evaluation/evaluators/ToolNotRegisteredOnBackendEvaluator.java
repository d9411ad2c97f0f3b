/*
 * Reports as TOOL_NOT_REGISTERED the endpoints that match none of the backend discovery entries.
 * getBackendQuery supplies "{}" with no rule-specific condition. createQueryByDiscoveryEntries
 * turns each entry into a "this endpoint is not that entry" predicate and ANDs them.
 * updateCoarseQuery applies the deployment helper's narrowing to the result.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.management.compliance.evaluation.helpers.ComplianceDeploymentEvaluatorHelper;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolNotRegisteredOnBackendEvaluator extends GeneralBackendComplianceEvaluator {

	@Autowired
	private ComplianceDeploymentEvaluatorHelper deploymentEvaluatorHelper;

	@Override
	protected String getBackendQuery(ComplianceRule rule) {
		return "{}";
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_NOT_REGISTERED;
	}

	@Override
	protected String createQueryByDiscoveryEntries(List<BackendDiscoveryEntry> entries) {
		List<String> predicates = buildEndpointPredicates(entries);
		// AND over the entries keeps an endpoint only when it differs from every entry. Null
		// predicates, from entries without an IP, are removed by joinPredicates. If all entries
		// lack an IP, the result is an empty $and list.
		return String.format("{\"$and\":[%s]}", joinPredicates(predicates.toArray(new String[predicates.size()])));
	}

	@Override
	protected JsonQuery updateCoarseQuery(ComplianceRule rule, JsonQuery result) {
		return deploymentEvaluatorHelper.updateQueryWithDeploymentAbility(rule, result);
	}

	private List<String> buildEndpointPredicates(List<BackendDiscoveryEntry> entries) {
		List<String> predicates = Lambda.convert(entries, new Converter<BackendDiscoveryEntry, String>() {
			@Override
			public String convert(BackendDiscoveryEntry backendDiscoveryEntry) {
				String ipPredicate = getIpPredicate(backendDiscoveryEntry);
				if (ipPredicate != null) {
					return String.format("{\"$or\":[%s, {\"$and\":[%s]}]}",
							ipPredicate,
							joinPredicates(getEndpointNamePredicate(backendDiscoveryEntry), getEndpointHostPredicate(backendDiscoveryEntry)));
				} else {
					// Entries without an endpoint IP contribute no predicate.
					return null;
				}
			}
		});
		return predicates;
	}

	private String getIpPredicate(BackendDiscoveryEntry backendDiscoveryEntry) {
		String predicate = null;
		if (StringUtils.isNotEmpty(backendDiscoveryEntry.getEndpointIp())) {
			predicate = String.format("{\"ip\":{\"$not_like\":\"%s\"}}",
					backendDiscoveryEntry.getEndpointIp());
		}
		return predicate;
	}

	private String getEndpointNamePredicate(BackendDiscoveryEntry backendDiscoveryEntry) {
		String predicate = null;
		if (StringUtils.isNotEmpty(backendDiscoveryEntry.getEndpointName())) {
			predicate = String.format("{\"name\":{\"$ne\":\"%s\"}}",
					backendDiscoveryEntry.getEndpointName());
		}
		return predicate;
	}

	private String getEndpointHostPredicate(BackendDiscoveryEntry backendDiscoveryEntry) {
		String predicate = null;
		if (StringUtils.isNotEmpty(backendDiscoveryEntry.getEndpointHost())) {
			predicate = String.format("{\"hostname\":{\"$ne\":\"%s\"}}",
					backendDiscoveryEntry.getEndpointHost());
		}
		return predicate;
	}

	private String joinPredicates(String... predicates) {
		List<String> nonNullPredicates = new ArrayList<>();
		for (String predicate : predicates) {
			if (predicate != null) {
				nonNullPredicates.add(predicate);
			}
		}
		// Returns the non-null predicates joined by commas, or an empty string when all are null.
		return StringUtils.join(nonNullPredicates, ",");
	}
}
