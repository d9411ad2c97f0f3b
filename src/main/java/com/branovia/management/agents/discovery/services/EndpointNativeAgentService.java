/*
 * Operations on endpoint native agents: finding by id, saving an observed property, reading
 * projections for given vcsTypeIds, and counting agents by name or listing all agents and their
 * names.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.ObservedAgentProperty;

import java.util.List;

public interface EndpointNativeAgentService {
    EndpointNativeAgent findById(long id);

    void saveObservedProperty(ObservedAgentProperty observedAgentProperty);

    List<EpNativeAgentProjection> read(List<Long> vcsTypeIds);

    int countNativeAgentsWithName(String name);

    List<Agent> getAllAgents();

    List<String> getAgentNames();
}
