package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.agents.services.VaiService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.readiness.utils.ComplianceRulesPotentialViolationsCounter;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.suppression.services.ComplianceSuppressionCache;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract evaluator which behaves according to the following logic: infer type of exceptions and for each type extract
 * the related query format. Search entities according to the created queries and create exceptions relevant to
 * the entities that were found. Avoid recreation of exceptions that are currently in progress.
 *
 */
abstract class GeneralComplianceEvaluator implements ComplianceEvaluator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Template query for Back-end data entities
     */
    protected static final String BACKEND_DATA_EXISTS_FOR_IP_AND_HOST_AND_NAME_QUERY = "{\"serverIp\" : {\"$like\" : \"%s\"}, \"$or\" :[{\"serverHost\" : \"%s\"}, {\"serverName\" : \"%s\"}]}";
    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    protected VaiService vaiService;

    @Autowired
    protected MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private ComplianceSuppressionCache suppressionCache;

    @Autowired
    private ComplianceRulesPotentialViolationsCounter potentialViolationsCounter;

    /**
     * This method is final, so subclasses change behaviour only through the hooks. A rejected rule
     * or a null query returns an empty list without searching.
     */
    @Override
    public final List<ComplianceException> evaluate(final ComplianceRule rule,
            List<Long> inProgressIds) {
        // Collections.emptyList() is immutable. Callers must not add to the list returned on those
        // paths.
        List<ComplianceException> result = Collections.emptyList();
        if (acceptRule(rule)) {
            if (logger.isTraceEnabled()) {
                logger.trace("evaluating compliance rule '{}' by <{}>", rule.getName(),
                        this.getClass().getSimpleName());
            }
            String query = getQuery(rule);
            if (query != null) {
                // These are the endpoints the rule can apply to. With none, no exceptions can
                // exist and the endpoint search is skipped.
                List<Long> ruleEpIds = potentialViolationsCounter.count(rule);
                if (ruleEpIds.isEmpty()) {
                    return Collections.emptyList();
                }
                JsonQuery jsonQuery = createJsonQuery(rule, query, inProgressIds, ruleEpIds);
                List<EndpointServer> violatedEndpoints = endpointService.search(jsonQuery).getResults();
                result = toExceptions(rule, violatedEndpoints);
                if (logger.isDebugEnabled()) {
                    logger.debug(result.size() + " compliance exceptions were found for "
                            + getClass().getSimpleName() + " evaluator");
                    if (logger.isTraceEnabled()) {
                        logger.trace("Compliance exceptions: " + result);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Build the {@link JsonQuery} according to the input:
     * <ul>
     * <li>Add the <code>ruleEpIds</code> to this query
     * <li>Add any relevant suppressions that exists for this rule
     * <li>Apply the coarse query
     * <li>Add any relevant in-progress that exists for this rule
     * </ul>
     *
     *
     * @param rule
     * @param query
     * @param inProgressIds
     * @param ruleEpIds
     */
    private JsonQuery createJsonQuery(final ComplianceRule rule, String query, List<Long> inProgressIds,
            List<Long> ruleEpIds) {
        // This repeats the guard in evaluate and returns the none query without building any
        // filters.
        if (ruleEpIds.isEmpty()) {
            // no need to continue
            return JsonQuery.none();
        }

        Filter filter = new Filter(query);

        // rule ep IDs query
        JsonQuery result = new JsonQuery(filter);
        // The order is: limit to the rule's endpoints, drop suppressed ones, apply the coarse
        // query, then exclude in-progress ones.
        result = updateQueryWithRuleEpIds(result, ruleEpIds);

        // suppression
        result = updateQueryWithSuppression(rule, result);

        // coarse query (if needs to be overridden it can)
        result = updateCoarseQuery(rule, result);

        // This is a reference comparison. It stops only when updateCoarseQuery returns the same
        // instance that JsonQuery.none() returns, and it then skips the in-progress exclusion.
        if (result == JsonQuery.none()) {
            return result;
        }

        // in-progress
        result = updateQueryToExcludeInProgress(result, inProgressIds);

        return result;
    }

    /**
     * Changes the given query's filter in place and returns that same object.
     */
    private JsonQuery updateQueryWithSuppression(final ComplianceRule rule, JsonQuery jsonQuery) {
        List<Long> suppressedEndpointIds = suppressionCache.readEndpointIdsByRule(rule);
        if (!suppressedEndpointIds.isEmpty()) {
            String notIn = mongoStyleQueryUtil.notIn("id",
                    suppressedEndpointIds.toArray(new Long[suppressedEndpointIds.size()]));
            jsonQuery.getFilter().addSubQueries(notIn);
        }
        return jsonQuery;
    }

    private JsonQuery updateQueryToExcludeInProgress(JsonQuery jsonQuery, List<Long> inProgressIds) {
        // inProgressIds must be non-null. Excluding these endpoints keeps exceptions already in
        // progress from being created again.
        if (!inProgressIds.isEmpty()) {
            String notIn = mongoStyleQueryUtil.notIn("id",
                    inProgressIds.toArray(new Long[inProgressIds.size()]));
            jsonQuery.getFilter().addSubQueries(notIn);
        }
        return jsonQuery;
    }

    private JsonQuery updateQueryWithRuleEpIds(JsonQuery jsonQuery, List<Long> relevantEpIds) {
        // relevantEpIds is never empty here, because both callers' guards return earlier.
        String idsIn = mongoStyleQueryUtil.in("id", relevantEpIds.toArray(new Long[relevantEpIds.size()]));
        jsonQuery.getFilter().addSubQueries(idsIn);
        return jsonQuery;
    }

    /**
     * Coarse query for the evaluation run. By default no query will be applied. Override when
     * needed.
     *
     * @param rule
     * @param result
     */
    protected JsonQuery updateCoarseQuery(final ComplianceRule rule, JsonQuery result) {
        // By default the query is left unchanged. An override may add conditions or return
        // JsonQuery.none().
        return result;
    }

    private List<ComplianceException> toExceptions(ComplianceRule rule, List<EndpointServer> violatedEndpoints) {
        List<ComplianceException> exceptions = new ArrayList<>();
        for (EndpointServer endpoint : violatedEndpoints) {
            // Rejected endpoints are only logged and produce no exception.
            if (acceptException(rule, endpoint)) {
                ComplianceException exception = createException(rule, endpoint);
                if (logger.isTraceEnabled()) {
                    logger.trace("found compliance exception candidate: rule '{}', endpoint '{}', exception [{}]",
                            rule.getName(), endpoint.getName(), exception.getType());
                }
                exceptions.add(exception);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "{} evaluator didn't accept exception creation with type {}, ignoring",
                            this.getClass().getSimpleName(), getType());
                }
            }
        }
        return exceptions;
    }

    private ComplianceException createException(ComplianceRule rule, EndpointServer endpoint) {
        // Every exception takes this evaluator's type and resolution, so subclasses set these
        // through getType and getResolution.
        return new ComplianceException()
                .setRule(rule)
                .setEndpoint(endpoint)
                .setType(getType())
                .setResolution(getResolution());
    }

    /**
     * determine how to resolve the found exceptions. By default, this is set to {@link ComplianceExceptionResolution#UNRESOLVED}
     *
     * @return exception resolution to be set
     */
    protected ComplianceExceptionResolution getResolution() {
        return ComplianceExceptionResolution.UNRESOLVED;
    }

    /**
     * By default accepts all. Override when a condition is needed for exception creation
     *
     * @param rule
     * @param endpoint
     * @return true if exception should be created for the input data, false otherwise
     */
    protected boolean acceptException(final ComplianceRule rule, final EndpointServer endpoint) {
        return true;
    }

    /**
     * Get the IP of the argument of type {@link EndpointServer}
     *
     * @param endpoint
     * @return String representing IP address of the <code>endpoint</code> if exists, otherwise <code>null</code>
     */
    protected String getIp(final EndpointServer endpoint) {
        // getIps() must be non-null. Only the first address is used, and an empty list gives null.
        List<String> ips = endpoint.getIps();
        if (!ips.isEmpty()) {
            return ips.get(0);
        }
        return null;
    }

    /**
     * Check whether the input {@link ComplianceRule} should be accepted by this evaluator
     *
     * @param rule
     * @return true if acceptable by this evaluator, otherwise false
     */
    protected abstract boolean acceptRule(ComplianceRule rule);

    /**
     * Create {@link EndpointServer} query for exception by rule data
     *
     * @param rule
     */
    protected abstract String getQuery(final ComplianceRule rule);

    /**
     * @return the type of exception created by this evaluator
     */
    protected abstract ComplianceExceptionType getType();

    @Override
    public boolean isEnabled() {
        // Subclasses override this to return false and disable themselves.
        return true;
    }

}
