/*
 * Service over endpoint native agent records. Lookups, counts and name lists pass straight to the
 * repository, while read filters its results by the caller's role. Admins see every link for the
 * requested servers. Other users see only links whose server is returned by
 * EndpointServerService.search and whose agent name is among ToolService.readNames. Observed agent
 * properties are saved through a separate repository.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.agents.discovery.repositories.EndpointNativeAgentRepository;
import com.branovia.management.agents.discovery.repositories.EndpointObservedAgentPropertyRepository;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.ObservedAgentProperty;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class EndpointNativeAgentServiceImpl implements EndpointNativeAgentService {

    private static final Logger log = LoggerFactory.getLogger(EndpointNativeAgentServiceImpl.class);

    @Autowired
    @Lazy
    private EndpointNativeAgentRepository nativeAgentRepository;

    @Autowired
    private EndpointObservedAgentPropertyRepository observedAgentPropertyRepository;

    @Autowired
    @Lazy
    private EndpointServerService endpointServerService;

    @Autowired
    private AuthorizationService authorizationService;
    
    @Autowired
    private ToolService toolService;

    @Transactional
    @PermitAll
    public EndpointNativeAgent findById(long endpointAgentId) {
        // An unknown id returns null instead of throwing.
        return nativeAgentRepository.findById(endpointAgentId).orElse(null);
    }

    @Transactional
    @PermitAll
    public void saveObservedProperty(ObservedAgentProperty property) {
        observedAgentPropertyRepository.save(property);
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Measure(logLevel = Measure.LogLevel.INFO)
    public List<EpNativeAgentProjection> read(List<Long> endpointServerIds) {
        // non-admin users only get agents they are allowed to view, and only if they may see any of the servers
        List<EpNativeAgentProjection> result = Collections.emptyList();
        // The result starts as an immutable empty list, returned unchanged for non-admins who lack
        // servers or agent names; admins get every link for the ids, unfiltered.
        if (authorizationService.isAdmin()) {
            result = nativeAgentRepository.findByEndpointServer_IdIn(endpointServerIds);
        } else {
            // The requested ids go through search, and only the servers it returns are used in the
            // query.
            SearchResult<EndpointServer> authorizedServers = endpointServerService.search(
                    endpointServerIds.toArray(new Long[endpointServerIds.size()]));
            //get all agents of logged in user
            Collection<String> loggedInUserAgentNames = toolService.readNames();
            // Example: for ids [1,2,3], if search returns only server 2 and readNames gives {"a"},
            // the query runs with names {"a"} and ids [2]. If either side is empty, the query is
            // skipped.
            if (authorizedServers.getTotalResults() > 0 && !loggedInUserAgentNames.isEmpty()) {
                result = nativeAgentRepository.findByAgent_NameInAndEndpointServer_IdIn(
                        loggedInUserAgentNames, authorizedServers.getResults().stream().map(EndpointServer::getId).collect(Collectors.toList()));
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public int countNativeAgentsWithName(String name) {
        // Counts link rows, not distinct servers.
        return nativeAgentRepository.countServicesWithAgentName(name);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<Agent> getAllAgents() {
        // Not filtered by role; an agent linked to several servers appears once per link.
        return nativeAgentRepository.getAllAgents();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<String> getAgentNames() {
        // Distinct names across all links, also not filtered by role.
        return nativeAgentRepository.getAgentNames();
    }

}
