/*
 * Answers lookups about which agent versions are installed on which machines, using rows loaded up
 * front. Each row is keyed by machine id, agent name and version. The key records that the agent
 * is installed and maps it to a back-end id and a set of group names. Queries rebuild the same key
 * from an EndpointServer and an Agent.
 */
package com.branovia.core.activities.services;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.EndpointServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;

public class VmAgentToBackendGroupsCache {

    private Set<String> installations = new HashSet<>();
    private Map<String, Long> backEnds = new HashMap<>();
    private SetMultimap<String, String> groups = HashMultimap.create();

    /**
     * Tuples must have positions 0 to 4 as machine id, agent name, version, back-end id and group
     * name. Rows sharing a key add their groups to one set, and the back-end id of the last such
     * row wins.
     */
    public VmAgentToBackendGroupsCache(List<Tuple> tuples) {
        for (Tuple tuple: tuples) {
            String key = asKey(tuple);
            installations.add(key);
            backEnds.put(key, backEndId(tuple));
            groups.put(key, groupName(tuple));
        }
    }

    public boolean isInstalled(EndpointServer vm, Agent agent) {
        return installations.contains(asKey(vm, agent));
    }

    public Long getBackEndId(EndpointServer vm, Agent agent) {
        // Returns null when no row had this machine and agent version.
        return backEnds.get(asKey(vm, agent));
    }

    public Set<String> getGroupNames(EndpointServer vm, Agent agent) {
        Set<String> result = groups.get(asKey(vm, agent));
        return result != null ? result : Collections.emptySet();
    }

    private String asKey(EndpointServer vm, Agent agent) {
        return asKey(vm.getId(), agent.getName(), agent.getVersion());
    }

    private String asKey(Tuple tuple) {
        return asKey(vmId(tuple), agentName(tuple), agentVersion(tuple));
    }

    private String asKey(Long vmId, String agentName, String agentVersion) {
        // Machine 42 with agent "x" version "1.0" gives the key "42->x:1.0". Name and version must
        // match exactly for a lookup to hit.
        return String.format("%d->%s:%s", vmId, agentName, agentVersion);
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

    private Long backEndId(Tuple tuple) {
        return tuple.get(3, Long.class);
    }

    private String groupName(Tuple tuple) {
        return tuple.get(4, String.class);
    }
}
