/*
 * Declares reads over virtual endpoint agents: per-tool installation statistics, lookups by
 * endpoint server ids, agent ids or status, lists of names, a JSON query search and two counts.
 */
package com.branovia.core.installations.services;

import com.branovia.core.installations.entities.InstallationStatisticsBo;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;

public interface VirtualInstallationService {

    List<InstallationStatisticsBo> readStatistics();

    List<EndpointVagent> readBranoviaByEndpointServers(List<Long> endpointServerIds);

    List<EndpointVagent> read(List<Long> vagentIds);

    List<String> readEndpointServerNamesByAgentPackageNotSecured(AgentPackage agentPackage);

    List<EndpointVagent> readByStatus(EndpointVagentStatus status);

    List<String> readInstalledAgentsNames();

    /**
     * Uses the same JsonQuery and SearchResult pair as the native service's search, typed here to
     * EndpointVagent.
     */
    SearchResult<EndpointVagent> search(JsonQuery searchBo);

    long count();

    long countNotBranovia();

}
