/*
 * Data holder pairing an id with one list per category of referencing item, each category using
 * its own element type.
 */
package com.branovia.smartgroupusedby.dto;

import com.branovia.management.policies.accounts.rules.dto.AccountPolicyRuleDto;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; with chain set, each setter
 * returns this, so setters can be chained.
 */
@Data
@Accessors(chain = true)
public class SmartGroupUsedBy {
    private Long id;
    private List<SimpleNameDto> patchFilters;
    private List<SimpleNameDto> maintenanceRules;
    private List<SimpleNameDto> complianceRules;
    private List<ToolRuleDto> agentRules;
    private List<SimpleIdDto> policyRules;
    private List<AccountPolicyRuleDto> accountPolicyRules;
    private List<PlanIdNameDto> remediationPlans;
    private List<SimpleNameDto> usersServiceScope;
    private List<SimpleNameDto> automationTaskSchedulers;
}
