/*
 * Declares a lookup of endpoint ids for a rule, plus a way to clear whatever is cached.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.management.compliance.rules.entities.ComplianceRule;

import java.util.List;

public interface ComplianceSuppressionCache {

	List<Long> readEndpointIdsByRule(ComplianceRule rule);
	
	void clear();
}
