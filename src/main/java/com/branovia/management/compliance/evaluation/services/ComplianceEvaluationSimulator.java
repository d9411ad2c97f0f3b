/*
 * Declares simulating an agent package deployment on varargs server IDs, returning the compliance
 * exceptions it would yield.
 */
package com.branovia.management.compliance.evaluation.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.model.AgentPackage;

import java.util.List;

public interface ComplianceEvaluationSimulator {
	List<ComplianceException> simulateDeployService(final AgentPackage entity, final Long... serverIds);
}
