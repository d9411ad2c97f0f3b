package com.branovia.management.compliance.rules.services;

import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

/**
 * Every implementation is injected into ComplianceRuleHelper and runs on each create and update. A
 * rule is rejected by throwing.
 */
public interface ComplianceRuleValidator {

	/**
	 * Method to validate the compliance rule state 
	 */
	public void validateCreate(ComplianceRuleBo rule);

	/**
	 * Method to validate the compliance rule update 
	 */
	public void validateUpdate(ComplianceRule rule, ComplianceRuleBo newRule);
}
