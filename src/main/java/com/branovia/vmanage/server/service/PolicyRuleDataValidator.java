/*
 * Checks policy rules before they are accepted and rejects some saved filters. Rules are grouped
 * by the name of their agent, and within each group every priority must be non-negative and appear
 * only once; otherwise an IllegalPolicyRuleDataException with a localized message is thrown. A
 * saved filter fails when its filter text contains lastTaskItemStatus.
 */
package com.branovia.vmanage.server.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.vmanage.server.client.model.IllegalPolicyRuleDataException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PolicyRuleDataValidator {

	/**
	 * Priorities only clash within one agent's group, so priority 1 on a rule for agent A and
	 * priority 1 on a rule for agent B pass, while two rules for A with priority 1 fail on the
	 * second one.
	 */
	public void validatePolicyRuleData(List<PolicyRule> allRules) {
		Multimap<String, PolicyRule> agentNameToRulesMap = getAgentsToRulesMap(allRules);
		for (String agentName : agentNameToRulesMap.keySet()) {
			if (!validatePrioritiesForASingleAgent(agentNameToRulesMap.get(agentName))) {
				throw new IllegalPolicyRuleDataException(Messages.message("invalid_policy_rule_data"));
			}
		}
	}

	public void validateSavedFilter(SavedFilter savedFilter) {
		String filter = savedFilter.getFilter();
		if (filter.contains("lastTaskItemStatus"))
			throw new IllegalPolicyRuleDataException(Messages.message("invalid_saved_filter_selected"));
	}

	private boolean validatePrioritiesForASingleAgent(Collection<PolicyRule> policyRules) {
		Set<Long> priorities = new HashSet<Long>(policyRules.size());
		for (PolicyRule rule : policyRules) {
			Long priority = rule.getPriority();
			// A negative priority fails as soon as it is reached, before it is added to the set.
			if (priorities.contains(priority) || priority.longValue() < 0L) {
				return false;
			}
			priorities.add(priority);
		}
		return true;
	}

	private Multimap<String, PolicyRule> getAgentsToRulesMap(List<PolicyRule> allRules) {
		Multimap<String, PolicyRule> multimap = HashMultimap.create();
		for (PolicyRule rule : allRules) {
			String agentName = rule.getAgentPackage().getAgent().getName();
			multimap.put(agentName, rule);
		}
		return multimap;
	}

}
