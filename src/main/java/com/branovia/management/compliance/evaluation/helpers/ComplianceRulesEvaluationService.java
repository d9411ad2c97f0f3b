/*
 * Declares evaluating one compliance rule against a list of server IDs to yield candidate
 * exceptions, and resolving the application user who owns a rule.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AppUser;

import java.util.List;

public interface ComplianceRulesEvaluationService {
	List<ComplianceException> evaluate(final ComplianceRule rule, final List<Long> serverIds);
	
	AppUser resolveOwner(final ComplianceRule rule);
}
