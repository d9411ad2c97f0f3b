/*
 * Checks that a compliance rule tied to a management service, given as an agent package id, also
 * has a condition and that the package exists. On create the check runs only when an id is
 * supplied. On update the condition falls back to the stored one, converted to its DTO form. A
 * changed package must belong to the same agent, compared by name, as the current one. A missing
 * package makes readByIdAndVerifyExistence fail, and that failure propagates.
 */
package com.branovia.management.compliance.rules.services.validators;

import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.controllers.ComplianceRuleConverter;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleValidator;
import com.branovia.model.AgentPackage;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
final class ComplianceRuleConditionAndManagementServiceValidator implements ComplianceRuleValidator {

    @Autowired
    @Lazy
    private NewAgentPackageService agentPackageService;

    @Autowired
    private ComplianceRuleConverter complianceRuleConverter;

    @Override
    public void validateCreate(ComplianceRuleBo rule) {
        if (rule.getManagementServiceId()!=null) {
            validateCombined(rule.getManagementServiceId(), rule.getCondition());
        }
    }

    @Override
    public void validateUpdate(ComplianceRule currentRule, ComplianceRuleBo updatedRule) {
        // Falls back to the stored condition, so an update that changes only the package still
        // needs a condition on record.
        ComplianceRuleBo.Condition condition;
        if (updatedRule.getCondition() != null) {
            condition = updatedRule.getCondition();
        } else {
            condition = complianceRuleConverter.toDto(currentRule.getCondition());
        }

        long managementServiceId;
        // With no package id in the update, nothing in this validator is checked.
        if (updatedRule.getManagementServiceId() != null) {
            managementServiceId = validateUpdateManagementService(currentRule, updatedRule);
            validateCombined(managementServiceId, condition);
        }
    }

    /**
     * Resolves the package id that the rule will use. For example, if the current package is 5
     * under agent "X", asking for 7 under "X" returns 7, asking for 7 under "Y" throws, and asking
     * for 5 returns 5 without a lookup.
     */
    private long validateUpdateManagementService(ComplianceRule currentRule, ComplianceRuleBo updatedRule) {
        if (currentRule.getAgentPackage() == null) {
            // A rule without a package takes the requested id as given; validateCombined then
            // checks that it exists.
            return updatedRule.getManagementServiceId();
        }
        long managementServiceId = currentRule.getAgentPackage().getId();
        if (updatedRule.getManagementServiceId() != null
                && !currentRule.getAgentPackage().getId().equals(updatedRule.getManagementServiceId())) {
            AgentPackage managementServiceToSet = agentPackageService.readByIdAndVerifyExistence(updatedRule.getManagementServiceId());
            // Only the agent names are compared, so any package of the same agent is accepted.
            if (!managementServiceToSet.getAgent().getName().equals(currentRule.getAgentPackage().getAgent().getName())) {
                throw new IllegalArgumentException(Messages.message("compliance.rule.err.update.to.different.tool", new String[]{}));
            }
            managementServiceId = managementServiceToSet.getId();
        }
        return managementServiceId;
    }

    private void validateCombined(long managementServiceId, ComplianceRuleBo.Condition condition) {
        // Validate.notNull throws an IllegalArgumentException with the localized message when the
        // condition is null.
        Validate.notNull(condition, Messages.message("compliance.rule.err.condition.missing", new String[]{}));
        // The result is discarded; the call is made only for the exception it throws when the
        // package is missing.
        agentPackageService.readByIdAndVerifyExistence(managementServiceId);
    }

}
