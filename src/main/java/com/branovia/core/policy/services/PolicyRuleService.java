/*
 * Declares operations over policy rules: listing all of them or those matching an agent package, a
 * status with a type, or saved filters; fetching one by id or core server id; counting; and
 * deleting by id.
 */
package com.branovia.core.policy.services;

import com.branovia.model.AgentPackage;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.List;

public interface PolicyRuleService {

    List<PolicyRule> readByAgentPackage(AgentPackage agentPackage);

    List<PolicyRule> readByStatusAndType(PolicyRuleStatus policyRuleStatus, PolicyRuleType policyRuleType);

    List<PolicyRule> read();

    void delete(long id);

    PolicyRule read(long id);

    PolicyRule readNotSecured(long id);

    PolicyRule readBranoviaTopPriorityByCoreServerId(String coreServerId);

    PolicyRule readBranoviaTopPriority();

    PolicyRule createOrUpdateBuiltInIfNeverExisted();

    long countAll();

    List<PolicyRule> readAllBranoviaRules();

    /**
     * Accepts several saved filters at once, whereas PolicyRuleReaderService looks up rules by a
     * single filter.
     */
    List<PolicyRule> readAllBySavedFilter(List<SavedFilter> usedFilters);
}
