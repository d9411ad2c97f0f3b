/*
 * Implements the suppression service over the JPA repository. It creates a suppression after
 * validating its rule, endpoint and expiration, reads and searches suppressions, and deletes them
 * either by ID or when expired. Each create and each non-empty deletion writes a localized audit
 * message through LogService, and such deletions also evict ComplianceException entries from the
 * JPA second-level cache. All public methods are PermitAll and transactional, read-only for
 * queries.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.commons.GetCallback;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.management.compliance.suppression.repositories.ComplianceSuppressionRepository;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.StringUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceUnit;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComplianceSuppressionServiceImpl implements ComplianceSuppressionService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ComplianceSuppressionRepository repository;

    @Autowired
    private ComplianceRuleService ruleService;

    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private LogService logService;

    @Autowired
    private StringUtils stringUtils;

    /**
     * Used here only to reach the second-level cache for eviction after deletions.
     */
    @PersistenceUnit
    private EntityManagerFactory emf;

    @Override
    @PermitAll
    @Transactional
    public ComplianceSuppression create(Long ruleId, Long endpointId, Date expirationDate) {
        // Loads the rule through readByIdAndVerifyExistence. The endpoint is found by searching on
        // its ID and only the first result is used; an empty result raises
        // EntityNotFoundException.
        ComplianceRule rule = ruleService.readByIdAndVerifyExistence(ruleId);
        List<EndpointServer> searchResult = endpointService.search(endpointId).getResults();
        EndpointServer endpoint = searchResult.isEmpty()? null : searchResult.get(0);
        if (endpoint == null) {
            throw new EntityNotFoundException("Unknown endpoint ID: " + endpointId);
        }
        Date suppressionDate = timeService.readCurrentDate();
        // A null expiration skips the check, and deleteAllExpired never selects such a row.
        // Otherwise the expiration must be strictly after the current time, so one equal to now
        // fails Validate.isTrue with an IllegalArgumentException.
        if (expirationDate != null) {
            Validate.isTrue(suppressionDate.before(expirationDate), "The expiration date must be in the future");
        }
        // Records the logged-in user as suppressor and the current time as the suppression date.
        // Auditing follows the save and reads endpoint and rule names from the saved entity.
        ComplianceSuppression suppression = repository.save(new ComplianceSuppression(
                rule, endpoint, authorizationService.readLoggedInUser(), suppressionDate, expirationDate));
        if (logger.isInfoEnabled()) {
            logger.info("Compliance exception of endpoint {} on rule '{}' was suppressed until {}", endpoint, rule.getName(), expirationDate);
        }
        logSuppression(suppression, expirationDate);
        return suppression;
    }

    @Override
    @PermitAll
    @Transactional
    public ComplianceSuppression create(Long ruleId, Long endpointId) {
        // Delegates with a null expiration, giving a suppression with no end.
        return create(ruleId, endpointId, null);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public ComplianceSuppression read(Long ruleId, Long endpointId) {
        // Spring Data returns null when no suppression links the two IDs.
        return repository.findByRuleIdAndEndpointId(ruleId, endpointId);
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public SearchResult<ComplianceSuppression> search(JsonQuery jsonQuery) {
        Validate.notNull(jsonQuery, "The query is null");
        return queryService.executeQuery(ComplianceSuppression.class, jsonQuery);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceSuppression> readPageAll(Pageable pageable) {
        Validate.notNull(pageable, "Page definition is null");
        return repository.findAll(pageable);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceSuppression> readPageByRule(Long ruleId, Pageable pageable) {
        Validate.notNull(pageable, "Page definition is null");
        return repository.findByRuleId(ruleId, pageable);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean readIsExist(Long ruleId, Long endpointId) {
        // True when at least one row links the rule and the endpoint; counting avoids loading
        // entities.
        return repository.countByRuleIdAndEndpointId(ruleId, endpointId) > 0;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public int countByServer(long endpointId) {
        // Narrows the repository's long count to int.
        return (int) repository.countByEndpointId(endpointId);
    }

    @PermitAll
    @Transactional
    @Override
    public void delete(Long... id) {
        // IDs with no matching row are ignored; when none match, nothing is deleted, audited or
        // evicted.
        List<ComplianceSuppression> suppressionsToDelete = repository.findByIdsIn(id);
        if (!suppressionsToDelete.isEmpty()) {
            repository.deleteAll(suppressionsToDelete);
            logSuppressions(suppressionsToDelete, "compliance.suppression.delete");
            // evict cached compliance exceptions so they reflect the removed suppressions
            emf.getCache().evict(ComplianceException.class);
        }
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteAllExpired() {
        if (logger.isDebugEnabled()) {
            logger.debug("about to delete all expired compliance suppressions");
        }
        // Uses less-than-or-equal, so a suppression expiring exactly now is removed in this run.
        List<ComplianceSuppression> expiredSuppressions = repository.findByExpirationDateLessThanEqual(timeService.readCurrentDate());
        if (logger.isDebugEnabled()) {
            logger.debug("found {} expired suppressions", expiredSuppressions.size());
        }
        if (!expiredSuppressions.isEmpty()) {
            repository.deleteAll(expiredSuppressions);
            logSuppressions(expiredSuppressions, "compliance.suppression.expired");
            // evict cached compliance exceptions so they reflect the removed suppressions
            emf.getCache().evict(ComplianceException.class);
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComplianceSuppression> readByRuleIds(Long id) {
        return repository.findByRuleId(id);
    }

    /**
     * Builds one audit entry for a whole batch. StringUtils joins the endpoint names and the rule
     * names separately, these become the two message arguments, and the same text fills both audit
     * parameters.
     */
    private void logSuppressions(List<ComplianceSuppression> suppressions, String messageKey) {
        String serverNames = stringUtils.join(suppressions, new GetCallback<String, ComplianceSuppression>() {
            @Override
            public String getProperty(ComplianceSuppression object) {
                return object.getEndpoint().getName();
            }
        });
        String ruleNames = stringUtils.join(suppressions, new GetCallback<String, ComplianceSuppression>() {
            @Override
            public String getProperty(ComplianceSuppression object) {
                return object.getRule().getName();
            }
        });
        String msg = Messages.message(messageKey, serverNames, ruleNames);
        logService.auditByLoggedInUser(msg, msg);
        if (logger.isInfoEnabled()) {
            // The key picks the verb: compliance.suppression.delete contains "delete" and logs
            // "unsuppressed", while compliance.suppression.expired logs "expired".
            logger.info("Suppression of compliance exception of endpoints '{}' on rules '{}' was " + (messageKey.contains("delete")? "unsuppressed" : "expired") , serverNames, ruleNames);
        }
    }

    /**
     * Chooses the message key by whether an expiration exists. With one, the date's toString text
     * is the third message argument.
     */
    private void logSuppression(ComplianceSuppression suppression, Date expirationDate) {
        String msg;
        if (expirationDate != null) {
            String message = "compliance.suppression.create.expiration";
            msg = Messages.message(message, suppression.getEndpoint().getName(), suppression.getRule().getName(), expirationDate.toString());
        } else {
            String message = "compliance.suppression.create";
            msg = Messages.message(message, suppression.getEndpoint().getName(), suppression.getRule().getName());
        }
        logService.auditByLoggedInUser(msg, msg);
    }
}
