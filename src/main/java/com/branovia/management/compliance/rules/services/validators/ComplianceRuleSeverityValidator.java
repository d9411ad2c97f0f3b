/*
 * Requires a severity when a compliance rule is created. On update, a null severity means the
 * severity is left unchanged and passes. A supplied severity goes through the create check again,
 * which any non-null value passes.
 */
package com.branovia.management.compliance.rules.services.validators;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleValidator;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Component
final class ComplianceRuleSeverityValidator implements ComplianceRuleValidator {

    @Override
    public void validateCreate(ComplianceRuleBo rule) {
        // Validate.notNull throws an IllegalArgumentException with the localized message when the
        // severity is null.
        Validate.notNull(rule.getSeverity(), Messages.message("compliance.rule.err.severity.missing", new String[]{}));
    }

    @Override
    public void validateUpdate(ComplianceRule currentRule, ComplianceRuleBo updatedRule) {
        if (updatedRule.getSeverity() != null) {
            validateCreate(updatedRule);
        }
    }

}
