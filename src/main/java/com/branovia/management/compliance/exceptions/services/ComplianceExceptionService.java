/*
 * Declares the operations on compliance exceptions. An exception is created from a rule, an
 * endpoint, a type and a resolution. Exceptions can be read singly, by id list, by endpoint, by
 * JSON search query or in filtered pages. Their severity, resolution and scheduling can be
 * changed, and they can be suppressed. The handle methods take no result and cover deleted or
 * disabled rules, deleted endpoints, failed remediation, and retry and scheduler changes. Most
 * reads return Spring Data pages shaped by a Pageable the caller supplies.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppressionBo;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.time.DayOfWeek;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComplianceExceptionService {
    /**
     * Interface constants are implicitly public static final. Callers can use this one to size the
     * Pageable they pass to the page methods.
     */
    int DEFAULT_PAGE_SIZE = 100;

    ComplianceException create(ComplianceRule rule,
                               EndpointServer endpoint,
                               ComplianceExceptionType type,
                               ComplianceExceptionResolution resolution);

    String readSnapshotByExceptionId(Long exceptionId);

    ComplianceException readById(Long id);

    Page<ComplianceException> readPageOpenAndAutoRemediable(Set<ComplianceExceptionType> types, Pageable pageable);

    /**
     * This method and the next take identical parameters and differ only in name. The hour is a
     * plain int, so this signature does not enforce a range such as 0 to 23.
     */
    Page<ComplianceException> readPageOpenAndAutoRemediableInRulesTimeFrame(ComplianceRule complianceRule, DayOfWeek day, int hour, Set<ComplianceExceptionType> types, Pageable pageable);

    Page<ComplianceException> readPageOpenAndAutoRemediableInRulesTimeFrameAndType(ComplianceRule complianceRule, DayOfWeek day, int hour, Set<ComplianceExceptionType> types, Pageable pageable);

    Page<ComplianceException> readPageByStatusNotClosed(List<Long> endpointIds, Pageable pageable);

    /**
     * Varargs, so callers may pass several ids, an array, or none at all.
     */
    List<ComplianceException> readByEndpoint(Long... endpointIds);

    List<ComplianceException> readByIds(Long... exceptionsIds);

    SearchResult<ComplianceException> search(JsonQuery searchQuery);

    void updateSeverity(Long exceptionId, ComplianceSeverity severity);

    /**
     * The boolean result tells the caller an outcome it has to check. The implementation decides
     * what true means.
     */
    boolean updateResolution(Long exceptionId, ComplianceExceptionResolution newResolution);

    boolean updateScheduledAndNextAttempt(Date nextScheduledAttempt, List<Long> exceptionIds);

    /**
     * Three suppress overloads: one takes a batch of suppression objects and returns a list, one
     * takes a single id, and one takes a single id with an until date.
     */
    List<ComplianceSuppression> suppress(List<ComplianceSuppressionBo> suppressions);

    ComplianceSuppression suppress(Long exceptionId);

    ComplianceSuppression suppress(Long exceptionId, Date until);

    ComplianceSeverity readSeverityOfOpened(Long ruleId, String policyName);

    Page<ComplianceException> readPageRuleDeleted(Pageable pageable);

    Page<ComplianceException> readPageRuleDisabled(Pageable pageable);

    Page<ComplianceException> readPageEndpointDeleted(Pageable pageable);

    Page<ComplianceException> readPageRemediationFailed(Pageable pageable);

    Page<ComplianceException> readPageRemediationFailedAndStrategyChanged(Pageable pageable);

    Page<ComplianceException> readPageScheduledAndRuleChanged(Pageable pageable);

    Page<ComplianceException> readPageNotInTimeFrame(ComplianceRule rule, DayOfWeek day, int hour, Set<ComplianceExceptionType> types, Pageable pageable);

    void handleRuleDeleted();

    void handleRuleDisabled();

    void handleEndpointDeleted();

    /**
     * These rule and endpoint ids are Integer lists, unlike the Long ids used elsewhere, so
     * callers holding Long ids must convert them.
     */
    void handleRemediationFailed(List<Integer> ruleIds, List<Integer> endpointIds);

    /**
     * The age threshold is a primitive long, so it can never be null.
     */
    void deleteOldClosedExceptions(long days);

    void handleRetryStrategyChange(List<Integer> ruleIds, List<Integer> endpointIds);

    void handleSchedulerChange();

    /**
     * Varargs like readByIds, so it accepts zero or more exception ids.
     */
    void unignore(Long... exceptionsIds);
}
