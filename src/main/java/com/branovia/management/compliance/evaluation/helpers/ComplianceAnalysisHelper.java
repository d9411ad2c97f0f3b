/*
 * Declares one read-only transactional step that takes candidate compliance exceptions and returns
 * an analysed list, with @PermitAll placing no role restriction.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.transaction.annotation.Transactional;

public interface ComplianceAnalysisHelper {
	@Transactional(readOnly = true)
	@PermitAll
	List<ComplianceException> analyseCandidates(final List<ComplianceException> candidates);
}
