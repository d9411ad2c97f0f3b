/*
 * Declares operations on ordered lists of Long rule ids, each list looked up by a Long policy id.
 */
package com.branovia.management.compliance.rules.services;

import java.util.List;

public interface PolicyService {
    List<Long> readRulesPriorities(Long id);
    /**
     * Takes ids to add and ids to remove in one call and returns a list of Long ids.
     */
    List<Long> updateRulesPriorities(Long policyId, List<Long> addIds, List<Long> removeIds);
    void addRuleIdAsLowestPriority(Long policyId, Long ruleId);
    void removeRuleIdFromPriorities(Long policyId, Long complianceRuleId);
}
