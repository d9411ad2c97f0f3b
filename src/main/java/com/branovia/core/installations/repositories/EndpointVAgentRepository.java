/*
 * Spring Data JPA repository for virtual agent installations on endpoint servers, keyed by Long
 * id. Besides the inherited CRUD and specification queries, it offers JPQL finders by agent name,
 * endpoint server ids, status and agent package, lookups of distinct agent names, and counts.
 */
package com.branovia.core.installations.repositories;

import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface EndpointVAgentRepository 
    extends JpaRepository<EndpointVagent, Long>, JpaSpecificationExecutor<EndpointVagent> {
    
    /**
     * ?1 and ?2 bind the method arguments by position, and the IN clause takes the whole id
     * collection.
     */
    @Query("select e from EndpointVagent e where e.agent.name = ?1 and e.endpointServer.id in ?2")
    public List<EndpointVagent> findByAgentNameAndEndpointServerIn(String agentName, Collection<Long> endpointServerIds);
    
    @Query("select e from EndpointVagent e where e.endpointServer.id in ?1")
    public List<EndpointVagent> findByEndpointServerIn(Collection<Long> endpointServerIds);

    @Query("select e from EndpointVagent e where e.agent.name in ?1 and e.endpointServer.id in ?2")
    public List<EndpointVagent> findByAgentNameInAndEndpointServerIn(Collection<String> agentNames, 
        Collection<Long> endpointServerIds);
    
    @Query("select e from EndpointVagent e where e.status = ?1")
    public List<EndpointVagent> findByStatus(EndpointVagentStatus status);
    
    @Query("select e.endpointServer.name from EndpointVagent e where e.agentPackage = ?1 and e.endpointServer.name <> null")
    public List<String> findServerNameByAgentPackage(AgentPackage agentPackage);
    
    /**
     * Grouping by the name returns each installed agent name once, however many servers carry it.
     */
    @Query("select e.agent.name from EndpointVagent e group by e.agent.name")
    public List<String> findAgentNamesGroupByAgentName();
    
    @Query("select e.agent.name from EndpointVagent e where e.agent.name in ?1 group by e.agent.name")
    public List<String> findAgentNamesInAgentNamesGroupByAgentName(Collection<String> agentNames);
    
    long countByAgentPackage(AgentPackage agentPackage);
    
    /**
     * Counts every installation except those of the agent named vlink.
     */
    @Query("select count(e) from EndpointVagent e where e.agent.name <> 'vlink'")
    long countNotBranovia();
}
