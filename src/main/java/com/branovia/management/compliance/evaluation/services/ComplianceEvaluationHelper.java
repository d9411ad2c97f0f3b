package com.branovia.management.compliance.evaluation.services;

import com.branovia.management.compliance.evaluation.commons.EvaluationResult;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;

import java.util.List;

/**
 * evaluateAll gives only candidates; evaluateRules also lists servers whose analysis was already
 * running when another run was requested.
 */
public interface ComplianceEvaluationHelper {
	/**
	 * @return The list of all candidates for compliance exception creation
	 */
	List<ComplianceException> evaluateAll();
	
	/**
	 * @return An Evaluation Result : all candidates for compliance exception creation
	 * and the list of servers where current analysis was already running and a further execution
	 * was requested
	 */
	EvaluationResult evaluateRules();
}
