/*
 * Service contract for agent packages: search through a query-engine JsonQuery, reads by id, name,
 * revision or agent, creation (including the built-in package from an AgentPackageBo), copying
 * under a new name, update by id, and deletion by id with a force flag.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.core.agentpackages.bo.AgentPackageBo;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;

public interface NewAgentPackageService
{
	SearchResult<AgentPackage> search(final JsonQuery jsonQuery);

	List<AgentPackage> read();

	/**
	 * Results come back in descending revision order, and the caller supplies the error message
	 * text as a third argument.
	 */
	List<AgentPackage> readByNameAndToolInDescRevisionOrder(String name, String tool, String errorMsg);

	List<AgentPackage> readByNameLikeAndAgentNotSecured(String name,Agent agent);

	AgentPackage readByNameAndRevisionAndAgentNotSecured(String name, String revision, Agent agent);

	AgentPackage readNotSecured(Long id);

	List<AgentPackage> readByAgentNameNotSecured(String name);

	List<AgentPackage> readByAgentNameAgentNameNotSecured(String agentName, String originalName);

	List<AgentPackage> readNoneBranoviaNotSecured();

	AgentPackage createForBuiltIn(AgentPackageBo agentPackageBo);

	AgentPackage readByIdAndVerifyExistence(Long id);

	void delete(Long id, boolean force);

	AgentPackage create(AgentPackage agentPackage);

	AgentPackage copy(AgentPackage agentPackage, String name);

	AgentPackage update(long id, AgentPackage agentPackage);
}
