/*
 * Declares storing candidate compliance exceptions together with the IDs of servers still in
 * progress.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;

import java.util.List;

public interface CompliancePersistenceService {
	void persist(final List<ComplianceException> candidates, final List<Long> inProgressServerIds);
}
