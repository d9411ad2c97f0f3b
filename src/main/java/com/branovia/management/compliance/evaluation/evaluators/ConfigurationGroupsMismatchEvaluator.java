package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.discovery.backend.services.BackendPolicyGroupsNormalizer;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Evaluates the configuration group mismatch for related compliance rule, by searching the compliance query
 * against the discovered back-end data, gather the relevant {@link EndpointServer}s and create exceptions for them.
 *
 */
@Component
public class ConfigurationGroupsMismatchEvaluator extends GeneralBackendComplianceEvaluator {
    /**
     * Selects discovery entries whose policyGroups differ from the expected value, which are the
     * entries that violate the rule.
     */
    private static final String WRONG_POLICY_GROUPS_QUERY = "{\"policyGroups\":{\"$ne\":\"%s\"}}";

    @Autowired
    private BackendPolicyGroupsNormalizer policyGroupsNormalizer;

    @Override
    protected String getBackendQuery(ComplianceRule rule) {
        // The expected groups are normalized before the comparison. The $ne test compares the
        // formatted value as a whole, so any difference in form would count as a mismatch.
        String normalizedGroupsToSearch = policyGroupsNormalizer.normalize(rule.getAgentPackage()
                .getBackendPolicyGroup());
        return String.format(WRONG_POLICY_GROUPS_QUERY, normalizedGroupsToSearch);
    }

    @Override
    protected ComplianceExceptionType getType() {
        return ComplianceExceptionType.CONFIGURATION_GROUPS_MISMATCH;
    }

}
