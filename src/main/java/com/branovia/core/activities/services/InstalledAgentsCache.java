package com.branovia.core.activities.services;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.EndpointServer;

import java.util.Collection;
import java.util.List;

import javax.persistence.Tuple;

/**
 * Cache, initiated with data to fill the cache upon construction - must be initialized
 * with a {@link List} of {@link Tuple} instances, which
 * must contain exactly 3 fields upon each {@link Tuple#get(int, Class)} call -
 *  index 0 for {@link EndpointServer#getId()},
 * index 1 for {@link Agent#getName()} and
 * index 2 for {@link Agent#getVersion()}.
 */
public class InstalledAgentsCache  {
    /**
     * HashMultimap keeps each vm/agent pair once, so a repeated tuple adds nothing.
     */
    private Multimap<Long, Agent> installations = HashMultimap.create();

    public InstalledAgentsCache(List<Tuple> tuples) {
        for(Tuple tuple: tuples)
            installations.put(vmId(tuple), new Agent(agentName(tuple), agentVersion(tuple)));
    }

    /**
     * Matches with equals against agents built from name and version only.
     */
    public boolean isInstalled(EndpointServer vm, Agent agent) {
        return installations.containsEntry(vm.getId(), agent);
    }

    public Collection<Agent> getAgents(EndpointServer vm){
        // Returns an empty collection, not null, for a vm with no entries.
        return installations.get(vm.getId());
    }

    private Long vmId(Tuple tuple) {
        return tuple.get(0, Long.class);
    }

    private String agentName(Tuple tuple) {
        return tuple.get(1, String.class);
    }

    private String agentVersion(Tuple tuple) {
        return tuple.get(2, String.class);
    }
}
