/*
 * Spring Data JPA repository for suppressions. Most queries are derived from method names; for
 * example, countByEndpointId counts the rows whose endpoint ID matches. findByIdsIn instead binds
 * its varargs to the in-list of an explicit JPQL query.
 */
package com.branovia.management.compliance.suppression.repositories;

import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ComplianceSuppressionRepository extends JpaRepository<ComplianceSuppression, Long> {

    ComplianceSuppression findByRuleIdAndEndpointId(Long ruleId, Long endpointId);

    Page<ComplianceSuppression> findByRuleId(Long ruleId, Pageable pageable);

    long countByRuleIdAndEndpointId(Long ruleId, Long endpointId);

    long countByEndpointId(Long endpointId);

    /**
     * Matches suppressions that expire at or before the given instant; rows with a null expiration
     * never compare true.
     */
    List<ComplianceSuppression> findByExpirationDateLessThanEqual(Date expirationDate);

    @Query("select e from ComplianceSuppression e where e.id in ?1")
    List<ComplianceSuppression> findByIdsIn(Long... ids);

    List<ComplianceSuppression> findByRuleId(Long id);
}
