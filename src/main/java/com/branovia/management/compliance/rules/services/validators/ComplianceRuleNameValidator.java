/*
 * Requires a compliance rule name that is not blank and not already used by another rule. On
 * update the create checks run again only when a different name is supplied. That way, a rule that
 * keeps its own name does not fail the uniqueness check against itself.
 */
package com.branovia.management.compliance.rules.services.validators;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.compliance.rules.services.ComplianceRuleValidator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
final class ComplianceRuleNameValidator implements ComplianceRuleValidator {

    @Autowired
    @Lazy
    private ComplianceRuleService ruleService;

    @Override
    public void validateCreate(ComplianceRuleBo rule) {
        // isBlank rejects null, empty and whitespace-only names before the service is queried.
        if (StringUtils.isBlank(rule.getName())) {
            throw new IllegalArgumentException(Messages.message("compliance.rule.err.name.empty", new String[]{}));
        }
        if (ruleService.existsByName(rule.getName())) {
            throw new IllegalArgumentException(Messages.message("compliance.rule.err.name.busy", new String[]{rule.getName()}));
        }
    }

    @Override
    public void validateUpdate(ComplianceRule currentRule, ComplianceRuleBo updatedRule) {
        // If the current name is "Disk", an update with "Disk" or null skips the checks, while
        // "Disk2" is checked. The current name must be non-null here.
        if (updatedRule.getName() != null && !currentRule.getName().equals(updatedRule.getName())) {
            validateCreate(updatedRule);
        }
    }

}
