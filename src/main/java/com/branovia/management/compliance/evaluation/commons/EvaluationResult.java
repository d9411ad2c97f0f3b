/*
 * Pairs candidate compliance exceptions with the IDs of servers whose analysis is already in
 * progress, so one evaluation can return both together.
 */
package com.branovia.management.compliance.evaluation.commons;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;

import java.util.List;

/**
 * Bringing all interesting operating data into a single object
 */
public class EvaluationResult {
	private List<ComplianceException> candidates;
	private List<Long> inProgressServerIds;
	
	
	/**
	 * Stores both lists by reference, without copying or null checks, so later caller changes show
	 * through the getters.
	 */
	public EvaluationResult(final List<ComplianceException> candidates, final List<Long> inProgressServerIds) {
		this.candidates = candidates;
		this.inProgressServerIds = inProgressServerIds;
	}
	
	public List<ComplianceException> getCandidates() {
		return candidates;
	}
	
	public List<Long> getInProgressServerIds() {
		return inProgressServerIds;
	}
}
