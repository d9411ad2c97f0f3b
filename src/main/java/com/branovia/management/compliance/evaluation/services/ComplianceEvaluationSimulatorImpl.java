/*
 * Predicts which compliance exceptions deploying an agent package would raise on the given
 * endpoints, without persisting anything. Endpoints that already have a non-closed exception for
 * the package are set aside first. The rest are matched rule by rule against the package's enabled
 * rules, and each endpoint is claimed by the first rule whose filter matches it. Only
 * SHOULD_NOT_EXIST matches become new, unsaved exception objects, which are returned.
 */
package com.branovia.management.compliance.evaluation.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.NewUserService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.model.AgentPackage;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceEvaluationSimulatorImpl implements ComplianceEvaluationSimulator {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ComplianceRuleService ruleService;
	@Autowired
	private ComplianceExceptionService exceptionService;
	@Autowired
	private MongoStyleQueryUtil queryUtil;
	@Autowired
	private UserLoginTemplate loginTemplate;
	@Autowired
	private EndpointServerService endpointService;
	@Autowired
	private NewUserService newUserService;

	@Override
	public List<ComplianceException> simulateDeployService(AgentPackage agentPackage, Long... endpointIds) {
		if (logger.isDebugEnabled()) {
			logger.debug("simulate deploy service {} on {} endpoints", agentPackage.getFullName(), endpointIds);
		}
		// If every endpoint already has an open exception for this package, no rules are read and
		// an empty list is returned.
		Collection<Long> ids = filterIdsWithoutExceptions(agentPackage, endpointIds);
		if (!ids.isEmpty()) {
			return doSimulate(agentPackage, ids);
		}
		return Collections.emptyList();
	}

	private Collection<Long> filterIdsWithoutExceptions(AgentPackage agentPackage, Long... endpointIds) {
		// The HashSet drops duplicate ids; this set is the one later shrunk in doSimulate.
		Collection<Long> ids = new HashSet<>(Arrays.asList(endpointIds));
		// Matches exceptions for this package whose status is anything but CLOSED; it is combined
		// below with the restriction to the given endpoints.
		String queryOnAgentPackage = String.format("{\"managementServiceId\":%d, \"status\":{\"$ne\":\"%s\"}}",
				agentPackage.getId(), ComplianceExceptionStatus.CLOSED);

		String queryOnEndpoints = queryUtil.in("serverId", endpointIds);
		String query = queryUtil.and(queryOnAgentPackage, queryOnEndpoints);

		List<ComplianceException> results = exceptionService.search(new JsonQuery(new Filter(query))).getResults();
		for (ComplianceException exception : results) {
			ids.remove(exception.getEndpoint().getId());
		}
		return ids;
	}

	private List<ComplianceException> doSimulate(AgentPackage agentPackage, Collection<Long> ids) {
		List<ComplianceException> exceptions = new ArrayList<>();
		List<ComplianceRule> rules = ruleService.readEnabledByAgentPackage(agentPackage.getId());
		for (ComplianceRule rule : rules) {
			List<Long> matchedIds = getEndpointsMatchRule(rule, ids);
			if (!matchedIds.isEmpty()) {
				// Removing matched ids means a later rule never sees an endpoint an earlier rule
				// already claimed. Example: ids {1, 3}; the first rule (SHOULD_EXIST) matches 3,
				// so 3 leaves with no exception; the next rule (SHOULD_NOT_EXIST) matches 1,
				// giving one exception for 1, and the now empty set stops the loop.
				ids.removeAll(matchedIds);
				if (rule.getCondition() == ComplianceCondition.SHOULD_NOT_EXIST) {
					exceptions.addAll(toExceptions(rule, matchedIds));
				}
				// SHOULD_EXIST rules produce no simulated exceptions
			}
			if (ids.isEmpty()) {
				break;
			}
		}
		return exceptions;
	}

	private List<Long> getEndpointsMatchRule(final ComplianceRule rule, final Collection<Long> ids) {
		// The rule's own filter is combined with an id restriction to the endpoints still
		// unclaimed, and the read runs under the rule owner's identity rather than the caller's.
		return loginTemplate.invokeSecured(() -> endpointService
				.readIds(new JsonQuery(new Filter(rule.getFilter().getFilter(), queryUtil.in("id", ids.toArray(new Long[ids.size()]))))),
				newUserService.loadUserByUsername(rule.getOwner().getUsername()));
	}

	private List<ComplianceException> toExceptions(ComplianceRule rule, List<Long> matchedIds) {
		List<ComplianceException> exceptions = new ArrayList<>(matchedIds.size());
		for (Long matchedId : matchedIds) {
			// Each exception carries only the rule and the endpoint loaded by id; nothing is
			// saved.
			exceptions.add(new ComplianceException().setRule(rule)
					.setEndpoint(endpointService.readByIdNotSecuredAndVerifyExistence(matchedId)));
		}
		return exceptions;
	}
}
