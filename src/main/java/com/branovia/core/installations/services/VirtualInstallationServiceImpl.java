/*
 * Reads virtual agent installations and per-tool statistics for the current user. Admins see every
 * installation. Other users are limited to the tool names that toolService.readNames() yields for
 * them and, when reading by server, to the servers that endpointServerService.search returns.
 * Statistics merge the installed agent names with those tool names and count, per name, the
 * endpoint servers that have the tool and those running it. Searches go through the
 * personalization utility before the query engine runs them, and every method is a read-only
 * transaction.
 */
package com.branovia.core.installations.services;

import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.utils.ServerAndToolPersonalizationUtil;
import com.branovia.core.endpoints.services.EndpointServerCommonFilters;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.installations.entities.InstallationStatisticsBo;
import com.branovia.core.installations.entities.Tool;
import com.branovia.core.installations.repositories.EndpointVAgentRepository;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service 
public class VirtualInstallationServiceImpl implements VirtualInstallationService {

    @Autowired
    private EndpointVAgentRepository installationRepository;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private ToolService toolService;
    @Autowired
    private EndpointServerCommonFilters endpointServerCommonFilters;
    @Autowired
    private NewAgentPackageService agentPackageService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private ServerAndToolPersonalizationUtil personalizationUtil;
    @Autowired
    private QueryEngineService queryEngineService;
    
    @Transactional(readOnly = true)
    @PermitAll
    public long count() {
        return installationRepository.count();
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public long countNotBranovia() {
        return installationRepository.countNotBranovia();
    }
    
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<InstallationStatisticsBo> readStatistics() {
        final Collection<String> installedToolsNames = readInstalledAgentsNames();
        final Collection<String> fileSystemToolsNames = toolService.readNames();
        // The HashSet merges both sources and drops duplicates, so a name that is both installed
        // and known to toolService is counted once; its iteration order, and with it the order of
        // the result, is not defined.
        final Set<String> toolsNames = new HashSet<String>(installedToolsNames.size() + fileSystemToolsNames.size());
        toolsNames.addAll(installedToolsNames);
        toolsNames.addAll(fileSystemToolsNames);
        final List<InstallationStatisticsBo> result = new ArrayList<InstallationStatisticsBo>(toolsNames.size());
        
        for(String toolName: toolsNames) {
            // total is the number of endpoint servers that match the hasTool filter for this name.
            final long total = endpointServerService.readNumberOfResults(endpointServerCommonFilters.hasTool(toolName));
            // A name with no installations is still listed if at least one agent package exists
            // for it; otherwise it is skipped.
            final boolean installedOrAllowedToBe = total > 0 || !agentPackageService.readByAgentNameNotSecured(toolName).isEmpty();
            if(installedOrAllowedToBe) {
                // The running count is queried only when something is installed; when total is 0,
                // running is 0 without a second query.
                final long running = total > 0 ? 
                    endpointServerService.readNumberOfResults(endpointServerCommonFilters.hasRunningTool(toolName)) : 0;
                // The internal agent is shown under its product label
                if(toolName.equals("vlink")) {
                    // Both counts were taken under the name vlink before this relabel; for
                    // example, vlink with total 3 and running 2 becomes an entry named Branovia
                    // with 3 and 2.
                    toolName = "Branovia";
                }
                final InstallationStatisticsBo entityStatistics = new InstallationStatisticsBo()
                    .setTool(new Tool().setName(toolName)).setTotal(total).setRunning(running);
                result.add(entityStatistics);
            }
        }
        return result;
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public List<EndpointVagent> readBranoviaByEndpointServers(final List<Long> endpointServerIdsList) {
        // A null or empty id list returns an immutable empty list without reaching the repository.
        List<EndpointVagent> result = Collections.<EndpointVagent>emptyList();
        if(CollectionUtils.isNotEmpty(endpointServerIdsList)) {
            result = installationRepository.findByAgentNameAndEndpointServerIn("vlink", 
                endpointServerIdsList);
        }
        return result;
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public List<EndpointVagent> read(final List<Long> endpointServerIds) {
        List<EndpointVagent> result = Collections.<EndpointVagent>emptyList();
        // endpointServerIds must not be null, since it is turned into an array here; the search
        // narrows the requested ids to the servers it returns.
        final SearchResult<EndpointServer> authorizedServers = 
            endpointServerService.search(endpointServerIds.toArray(new Long[0]));
        if(authorizationService.isAdmin()) {
            // Admins get the installations on every requested server, with no filtering by tool
            // name.
            result = installationRepository.findByEndpointServerIn(endpointServerIds);
        } else {
            final Collection<String> loggedInUserAgentNames = toolService.readNames();
            final List<Long> authorizedServerIds = new ArrayList<Long>();
            for(EndpointServer authorizedServer: authorizedServers.getResults()) {
                authorizedServerIds.add(authorizedServer.getId());
            }
            // If no servers are returned or the user has no tool names, the query is skipped and
            // the immutable empty list is returned.
            if(authorizedServers.getTotalResults() > 0 && !loggedInUserAgentNames.isEmpty()) {
                // Keeps only installations whose agent name is among the user's tool names and
                // whose server is among the returned ones.
                result = installationRepository.findByAgentNameInAndEndpointServerIn(loggedInUserAgentNames,authorizedServerIds);
            }
        }
        return result;
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public List<String> readEndpointServerNamesByAgentPackageNotSecured(final AgentPackage agentPackage) {
        return installationRepository.findServerNameByAgentPackage(agentPackage);
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public List<EndpointVagent> readByStatus(final EndpointVagentStatus status) {
        return installationRepository.findByStatus(status);
    }
    
    @Transactional(readOnly = true)
    @PermitAll
    public List<String> readInstalledAgentsNames() {
        List<String> result = Collections.<String>emptyList();
        // Admins see every distinct installed agent name; other users see only the names also
        // returned by toolService.readNames(), and none at all if that is empty.
        if(authorizationService.isAdmin()) {
            result = installationRepository.findAgentNamesGroupByAgentName();
        } else {
            final Collection<String> sessionUserAgentNames = toolService.readNames();
            if(!sessionUserAgentNames.isEmpty()) {
                result = installationRepository.findAgentNamesInAgentNamesGroupByAgentName(sessionUserAgentNames);
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<EndpointVagent> search(JsonQuery query) {
        // As for native installations, the personalized query is the one executed, here against
        // EndpointVagent.
        final JsonQuery personalizedQuery = personalizationUtil.personalize(query);
        return queryEngineService.executeQuery(EndpointVagent.class, personalizedQuery);
    }
}
