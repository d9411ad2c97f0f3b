package com.branovia.management.compliance.rules.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Runs every injected ComplianceRuleValidator in turn. Validators signal rejection by throwing,
 * which stops the loop before later validators run.
 */
@Component
public class ComplianceRuleHelper {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired private AuthorizationService	authorizationService;

	/** Spring will inject here all the validators that implement this interface */
	@Autowired private List<ComplianceRuleValidator> validators = new ArrayList<ComplianceRuleValidator>();


	@Deprecated
	public void validateLoggedInUserCanEdit(ComplianceRule rule){
		// The owner may always edit. Anyone else needs EDIT_ALL_RULES, or AccessDeniedException is
		// thrown after the denial is logged.
		if (!rule.getOwner().equals(authorizationService.readLoggedInUser()) && !authorizationService.hasPermission(Permission.EDIT_ALL_RULES)){
			logger.error("Logged in user '{}' cannot modify/delete compliance rule '{}' owned by '{}'", 
				authorizationService.readLoggedInUser().getUsername(), rule.getName(), rule.getOwner().getUsername());
			throw new AccessDeniedException(String.format("The logged in user is not authorized to modify/delete compliance rule '%s'", rule.getName()));
		}
	}

	/**
	 * Validates a new rule before it is created.
	 * <p>
	 * The validation is done by invoking each {@link ComplianceRuleValidator} implementation contained by this class
	 * 
	 * @param newRule
	 *            the rule to be created.
	 */
	public void validateCreate(ComplianceRuleBo newRule) {
		// The validators run in the order of the injected list. The first exception propagates
		// unchanged to the caller.
		for (ComplianceRuleValidator validator : validators) {
			// The guard skips building the simple class name when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("validating compliance rule '{}' by {}", newRule.getName(), validator.getClass().getSimpleName());
			}
			validator.validateCreate(newRule);
		}
	}

	/**
	 * Validates the changes between current state of the rule and the updated one received.
	 * <p>
	 * The validation is done by invoking each {@link ComplianceRuleValidator} implementation contained by this class
	 * 
	 * @param rule
	 *            Current state of the rule in DB.
	 * @param updatedRule
	 *            updated one received.
	 */
	public void validateUpdate(ComplianceRule rule, ComplianceRuleBo updatedRule) {
		// This works like validateCreate, but each validator also receives the stored rule so it
		// can judge the change.
		for (ComplianceRuleValidator validator : validators) {
			if (logger.isDebugEnabled()) {
				logger.debug("validating compliance rule '{}' by {}", updatedRule.getName(), validator.getClass().getSimpleName());
			}
			validator.validateUpdate(rule, updatedRule);
		}
	}
}
