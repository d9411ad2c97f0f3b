/*
 * Declares the operations on compliance suppressions: creating one for a rule and endpoint, with
 * or without an expiration date, paged and query-based reads, existence and count checks, and
 * deletion by ids or of expired entries.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComplianceSuppressionService {

	ComplianceSuppression create(Long ruleId, Long endpointId, Date expirationDate);
	
	ComplianceSuppression create(Long ruleId, Long endpointId);
	
	Page<ComplianceSuppression> readPageAll(Pageable pageable);
	
	Page<ComplianceSuppression> readPageByRule(Long ruleId, Pageable pageable);
	
	boolean readIsExist(Long ruleId, Long endpointId);
	
	/**
	 * Takes a primitive long, unlike the other id parameters, so a null id cannot be passed.
	 */
	int countByServer(long serverId);
	
	ComplianceSuppression read(Long ruleId, Long endpointId);
	
	List<ComplianceSuppression> readByRuleIds(Long ruleId);
	
	SearchResult<ComplianceSuppression> search(JsonQuery query);
		
	void delete(Long ... ids);
	
	void deleteAllExpired();
}
