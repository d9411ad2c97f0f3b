package com.branovia.management.policies.accounts.engine;

import ch.lambdaj.Lambda;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.MachineType;
import com.branovia.os.OsFamily;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Tuple;

import org.hamcrest.Matchers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for working with {@link com.branovia.model.AccountPolicyRule}.
 *
 */
@Service
public final class AccountPolicyEngineServiceImpl implements AccountPolicyEngineService {

    //region dependency injection

    @Autowired
    private AccountPolicyRuleService ruleService;

    @Autowired
    private QueryEngineService queryEngineService;

    @Autowired
    private MongoStyleQueryUtil queryUtil;

    @Autowired
    private LogService logService;

    //endregion

    //region implementation

    @Override
    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public void applyRule(final EndpointServer... endpointServers) {

        // Only endpoints with no credentials yet are considered, so credentials already set on an
        // endpoint are never replaced here.
        Collection<EndpointServer> endpointServersToAssign = extractEndpointsWithoutCredentials(endpointServers);

        if (!endpointServersToAssign.isEmpty()) {
            // Rules are tried in the order readAll returns them. An endpoint gets credentials from
            // the first rule that matches it with active credentials, because assigned endpoints
            // are dropped before later rules run.
            for (final AccountPolicyRule rule : ruleService.readAll()) {
                endpointServersToAssign = applyRule(rule, endpointServersToAssign);

                //if all endpoints were assigned, stop processing rules
                if (endpointServersToAssign.isEmpty()) {
                    break;
                }
            }
        }
    }

    //endregion

    //region private behavior

    /**
     * Return endpoints without existing credentials.
     *
     * @param endpointServers all provided endpoint servers
     * @return list of {@link EndpointServer} without associated credentials
     */
    private List<EndpointServer> extractEndpointsWithoutCredentials(final EndpointServer[] endpointServers) {
        return Lambda.select(endpointServers,
                Lambda.having(Lambda.on(EndpointServer.class).getCredentials(), Matchers.nullValue()));
    }

    /**
     * Apply credentials for {@link AccountPolicyRule}.
     *
     * @param rule      used account policy rule
     * @param endpointServers endpoints, that should be checked for new associated accounts
     * @return list of endpointServers, which weren't associated with one of the accounts
     */
    private Collection<EndpointServer> applyRule(final AccountPolicyRule rule,
                                                 final Collection<EndpointServer> endpointServers) {

        // Endpoints are keyed by id, so each id has one entry. The rule query later returns ids,
        // not objects.
        final Map<Long, EndpointServer> endpointServerMap =
                Lambda.index(endpointServers, Lambda.on(EndpointServer.class).getId());
        // The query is limited to the ids in this map, so each returned id should be found by get
        // below.
        final List<Long> ids = getEndpointIdsByRule(rule, endpointServerMap.keySet());

        for (Long id : ids) {
            final EndpointServer endpointServer = endpointServerMap.get(id);
            // The AWS check must come before the plain Windows check, because an AWS Windows
            // endpoint also passes isWindows. An unknown or null OS family yields null credentials
            // and goes to the not-present audit.
            final Credentials credentials = isAwsWindows(endpointServer) ? getWindowsAccountByPriority(rule) :
                    isWindows(endpointServer) ? rule.getWindowsCredentials() :
                            isLinux(endpointServer) ? rule.getLinuxCredentials() :
                                    isSolaris(endpointServer) ? rule.getSolarisCredentials() :
                                        isAIX(endpointServer) ?  rule.getAixCredentials() :
                                            isMAC(endpointServer) ? rule.getMacCredentials() : null;
            // Missing or inactive credentials leave the endpoint in the map, so a later rule can
            // still assign it.
            if (credentials != null && credentials.isActive()) {
                endpointServer.setCredentials(credentials);
                logService.auditByLoggedInUser(Messages.message("service_vm_associated_with_account",
                        endpointServer.getObjectDescription(), credentials.getAccountName()));

                //remove just processed endpoint in order not to process them anymore
                endpointServerMap.remove(id);
            } else {
                logService.auditByLoggedInUser(
                        Messages.message("account_for_service_vm_is_not_present_or_not_active",
                                endpointServer.getObjectDescription()));
            }
        }

        // These are the endpoints this rule did not assign. The caller passes them to the next
        // rule and stops when none remain.
        return endpointServerMap.values();
    }

    /**
     * get correct credentials based on rule
     *
     * @param rule used account policy rule
     * @return AWS windows admin credentials if set, otherwise windows credentials
     */
    private Credentials getWindowsAccountByPriority(final AccountPolicyRule rule) {
        // Only null falls back to the Windows credentials. If AWS admin credentials are set but
        // inactive, they are still chosen, and the endpoint is then skipped as not active.
        return rule.getAwsWindowsAdminCredentials() != null ? rule.getAwsWindowsAdminCredentials()
                : rule.getWindowsCredentials();
    }

    /**
     * Whether the endpoint is a windows machine running on AWS.
     *
     * @param endpoint endpoint to check
     * @return true for AWS windows endpoints
     */
    private boolean isAwsWindows(final EndpointServer endpoint) {
        return MachineType.AWS == endpoint.getType() && isWindows(endpoint);
    }

    /**
     * Return limited list of endpoint ids, which are applicable to a specific rule.
     *
     * @param rule used account policy rule
     * @param endpointIds all endpoint ids, which should be filtered
     * @return ids meeting the rule
     */
    private List<Long> getEndpointIdsByRule(final AccountPolicyRule rule, final Collection<Long> endpointIds) {
        // apply additional filtering by endpoint ids
        final Filter filter = new Filter(rule.getSavedFilter().getFilter(),
                queryUtil.in("id", endpointIds.toArray(new Long[endpointIds.size()])));

        // Only "id" is projected, so each tuple holds the id at index 0.
        final List<Tuple> ids = queryEngineService.toTypedQuery(EndpointServer.class, new JsonQuery(filter),
                true, new String[]{"id"}).getResultList();

        return ids.stream().map((t) -> (Long) t.get(0)).collect(Collectors.toList());

    }

    private boolean isWindows(final EndpointServer endpoint) {
        // The constant is on the left, so a null OS family gives false instead of throwing.
        return OsFamily.WINDOWS.equals(endpoint.getOsFamily());
    }

    private boolean isLinux(final EndpointServer endpoint) {
        return OsFamily.LINUX.equals(endpoint.getOsFamily());
    }
    
    private boolean isSolaris(final EndpointServer endpoint) {
        return OsFamily.SOLARIS.equals(endpoint.getOsFamily());
    }

    private boolean isAIX(final EndpointServer endpoint) {
        return OsFamily.AIX.equals(endpoint.getOsFamily());
    }

    private boolean isMAC(final EndpointServer endpoint) {
        return OsFamily.MAC.equals(endpoint.getOsFamily());
    }

    //endregion
}
