/*
 * Spring Data JPA queries over endpoint native agent rows, each tying an agent to an endpoint
 * server, filtered by server ids and agent names.
 */
package com.branovia.management.agents.discovery.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.model.EndpointNativeAgent;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EndpointNativeAgentRepository extends JpaRepository<EndpointNativeAgent, Long> {

    List<EpNativeAgentProjection> findByEndpointServer_IdIn(Collection<Long> endpointServerIds);

    /**
     * A row matches only when its agent name is in the first set and its server id is in the
     * second.
     */
    List<EpNativeAgentProjection> findByAgent_NameInAndEndpointServer_IdIn(
            Collection<String> agentNames, Collection<Long> endpointServerIds);

    /**
     * Counts link rows, so an agent present on three servers gives 3.
     */
    @Query("select count(e) from EndpointNativeAgent e where e.agent.name = ?1")
    int countServicesWithAgentName(String name);

    /**
     * Returns one agent per link row, so an agent linked to several servers repeats.
     */
    @Query("select e.agent from EndpointNativeAgent e")
    List<Agent> getAllAgents();

    /**
     * Distinct names, unlike getAllAgents.
     */
    @Query("select distinct e.agent.name from EndpointNativeAgent e")
    List<String> getAgentNames();
}
