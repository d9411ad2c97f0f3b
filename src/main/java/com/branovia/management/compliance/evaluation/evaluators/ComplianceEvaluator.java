package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import java.util.List;

/**
 * Evaluate a compliance rule according to an internal logic, implemented by each of the evaluators.
 * <br>
 * The responsibility is to evaluate all {@link ComplianceException exceptions} that are related to the
 * evaluated rule.
 *
 */
public interface ComplianceEvaluator {
	
	
	/**
	 * Evaluates a single rule and find exceptions according to its logic
	 * @param rule
	 * @param inProgressIds provides {@link EndpointServer} IDs that are related to exceptions that already exists
	 * @return evaluation result
	 */
	List<ComplianceException> evaluate(ComplianceRule rule, final List<Long> inProgressIds);
	
	/**
	 * @return when false, this evaluator will not be used. By default each evaluator is enabled (related to a specific
	 * exception type or rule type). A specific evaluator can be disabled by overriding this method to return false.
	 */
	boolean isEnabled();
	
}
