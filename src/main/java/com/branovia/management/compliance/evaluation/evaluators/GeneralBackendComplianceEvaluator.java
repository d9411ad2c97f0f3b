package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.backends.entities.Backend;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Evaluator which fetches exception relevant to a compliance rule from the discovered back-end data specially
 * related to current tool and endpoint IDs with deviations of back-end data (get by rule). {@link EndpointServer}s
 * are filtered by endpoints that are presented in the back-end discovery entries (by IP and host or by IP
 * and name).
 *
 */
abstract class GeneralBackendComplianceEvaluator extends GeneralComplianceEvaluator {

    /**
     * The placeholders are filled in the order ip, name, host. The endpoint must match the IP and
     * then either the name or the hostname.
     */
    private static final String IP_AND_HOST_AND_NAME_QUERY = "{\"ip\" : {\"$like\" : \"%s\"}, \"$or\" :[{\"name\" : \"%s\"}, {\"hostname\" : \"%s\"}]}";
    private static final String IP_AND_NAME_QUERY = "{\"ip\" : {\"$like\" : \"%s\"}, \"name\" : \"%s\"}";
    private static final String IP_AND_HOST_QUERY = "{\"ip\" : {\"$like\" : \"%s\"}, \"hostname\" : \"%s\"}";
    /**
     * Query for {@link BackendDiscoveryEntry}. Contains a place-holder to the back-end ID.
     */
    private static final String BACKEND_ID_QUERY = "{\"backendId\":%d}";

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BackendHelper backendHelper;

    @Autowired
    private BackendDiscoveryService backendDiscoveryService;

    @Autowired
    private MongoStyleQueryUtil queryUtil;

    /**
     * Uses the back-end discovery entries which reference the back-end related to the compliance rule to find related
     * {@link EndpointServer} objects. According to the back-end exception query and back-end exception.
     */
    @Override
    protected String getQuery(final ComplianceRule rule) {
        String result = null;
        // acceptRule already required a resolvable back-end. If resolution now returns null, only
        // a log line is written, getQuery returns null, and evaluate creates no exceptions.
        Backend backend = backendHelper.resolveBackendByRule(rule);
        if (backend != null) {
            // %d needs an integral ID. For example, back-end 42 gives {"backendId":42}.
            String backendQuery = String.format(BACKEND_ID_QUERY, backend.getId());
            // The Filter receives both the type-specific query and the back-end ID query, so it
            // uses this back-end's discovery entries.
            List<BackendDiscoveryEntry> violatedEntries = backendDiscoveryService
                    .search(new JsonQuery(new Filter(getBackendQuery(rule), backendQuery))).getResults();
            result = createQueryByDiscoveryEntries(violatedEntries);
        } else if (logger.isErrorEnabled()) {
            logger.error("Failed to find backend by for endpoint server "
                    + rule.getAgentPackage().getBackend().getId() + " with tool "
                    + rule.getAgentPackage().getAgent().getName());
        }

        return result;
    }

    /**
     * Back-end exception-type own query
     * 
     * @param rule
     *            compliance rule from which the query is generated
     * @return back-end exception-type own query
     */
    protected abstract String getBackendQuery(final ComplianceRule rule);

    /**
     * Accepts only rules with condition SHOULD_EXIST and SERVICE type, whose agent package has a back-end that can be
     * resolved.
     */
    @Override
    protected boolean acceptRule(ComplianceRule rule) {
        // The cheap checks run first. The resolution performs a search and is reached only for
        // SERVICE rules that have a linked back-end, which also guarantees the ID string is
        // non-null.
        return rule.getCondition() == ComplianceCondition.SHOULD_EXIST
                && rule.getAppliedFor() == AppliedFor.SERVICE
                && rule.getAgentPackage().getBackend() != null
                && backendHelper.resolveBackendByRule(rule) != null;
    }

    /**
     * Creates a query from discovery entries. Each entry is mapped to a query according to the type, by the following
     * logic:
     * <ol>
     * <li>For entries with both endpoint-name and endpoint-host – use both in "OR" fashion
     * <li>For entries with only endpoint-name – use it
     * <li>For entries with only endpoint-host – use it
     * </ol>
     * 
     * @param entries
     *            list of endpoints used to create query by all
     * @return query for {@link EndpointServer}s by the discovery entries
     */
    protected String createQueryByDiscoveryEntries(List<BackendDiscoveryEntry> entries) {
        List<String> entryPredicates = new ArrayList<String>(entries.size());
        for (BackendDiscoveryEntry entry : entries) {
            // Entries without an IP are dropped, because every template matches on IP.
            if (StringUtils.isNotBlank(entry.getEndpointIp())) {
                String entryQuery;
                // if host&name
                entryQuery = byNameAndHost(entry);
                if (entryQuery == null) {
                    // if only name
                    entryQuery = byName(entry);
                    if (entryQuery == null) {
                        // if only host
                        entryQuery = byHost(entry);
                    }
                }
                if (entryQuery != null) {
                    entryPredicates.add(entryQuery);
                }
            }
        }
        // There is one predicate per usable entry, combined with OR, so an endpoint matching any
        // entry is selected.
        return queryUtil.or(entryPredicates.toArray(new String[entryPredicates.size()]));
    }

    /**
     * @param entry
     *            discovery entry with name and host
     * @return query by the entry using name and host
     */
    private String byNameAndHost(BackendDiscoveryEntry entry) {
        String result = null;
        if (StringUtils.isNotBlank(entry.getEndpointName()) && StringUtils.isNotBlank(entry.getEndpointHost())) {
            result = String.format(IP_AND_HOST_AND_NAME_QUERY, entry.getEndpointIp(), entry.getEndpointName(),
                    entry.getEndpointHost());
        }
        return result;
    }

    /**
     * @param entry
     *            discovery entry with name
     * @return query by the entry using name
     */
    private String byName(BackendDiscoveryEntry entry) {
        String result = null;
        if (StringUtils.isNotBlank(entry.getEndpointName()) && StringUtils.isBlank(entry.getEndpointHost())) {
            result = String.format(IP_AND_NAME_QUERY, entry.getEndpointIp(), entry.getEndpointName());
        }
        return result;
    }

    /**
     * @param entry
     *            discovery entry with host
     * @return query by the entry using host
     */
    private String byHost(BackendDiscoveryEntry entry) {
        String result = null;
        if (StringUtils.isBlank(entry.getEndpointName()) && StringUtils.isNotBlank(entry.getEndpointHost())) {
            result = String.format(IP_AND_HOST_QUERY, entry.getEndpointIp(), entry.getEndpointHost());
        }
        return result;
    }

}
