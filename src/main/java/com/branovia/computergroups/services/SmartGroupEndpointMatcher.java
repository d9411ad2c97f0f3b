/*
 * Decides, for one endpoint at a time, which saved-filter groups contain it. Each group's filter
 * is run once against the endpoint service, limited to the id set given at construction. The
 * resulting id set is cached by group name, so later matchByEndpoint calls reuse it. The cache map
 * has no synchronization.
 */
package com.branovia.computergroups.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SmartGroupEndpointMatcher {
    private final Collection<Long> epIds;
    private final EndpointServerService endpointServerService;
    private final Map<String, Set<Long>> groupToEndpointMap = new HashMap<>();

    public SmartGroupEndpointMatcher(EndpointServerService endpointServerService, Collection<Long> epIds) {
        this.endpointServerService = endpointServerService;
        this.epIds = epIds;
    }

    /**
     * partitioningBy always yields both the true key (group contains the endpoint) and the false
     * key, possibly with empty sets. An endpoint outside the constructor's ids lands under false
     * for every group.
     */
    public Map<Boolean, Set<SavedFilter>> matchByEndpoint(EndpointServer endpointServer, Collection<SavedFilter> groups) {
        return groups.stream().collect(Collectors.partitioningBy(sf -> groupContainsEndpoint(sf, endpointServer.getId()),
                Collectors.toSet()));
    }

    private Boolean groupContainsEndpoint(SavedFilter savedFilter, Long epId) {
        // Groups sharing a name share one cache entry, loaded from whichever of them is seen
        // first.
        return groupToEndpointMap.computeIfAbsent(savedFilter.getName(), name -> loadSavedFilter(savedFilter)).contains(epId);
    }

    private Set<Long> loadSavedFilter(SavedFilter savedFilter) {
        Filter filter = new Filter(savedFilter.getFilter());
        // Adds an id-in sub-query built from the constructor's ids joined with commas, so the
        // query returns only endpoints from that set.
        filter.addSubQueries("{\"id\":{\"$in\":[" + StringUtils.join(epIds, ',') + "]}}");
        JsonQuery query = new JsonQuery(filter);
        return new HashSet<>(endpointServerService.readIds(query));
    }
}
