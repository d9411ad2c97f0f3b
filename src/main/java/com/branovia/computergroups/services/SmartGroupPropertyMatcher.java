/*
 * Picks the saved filters that are relevant to a set of endpoint server properties. matchToGroups
 * maps the properties to query parameter names and keeps each cached filter whose JSON mentions at
 * least one of them. There are two caches: the non-personalized filter list, guarded by this
 * object's monitor, and a synchronized map from filter name to parameter keys. onSavedFilterChange
 * drops both caches on any non-UPDATE change, or on an update of status or filter.
 */
package com.branovia.computergroups.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.event.EventLogger;
import com.branovia.model.SavedFilter;
import com.branovia.model.events.EntityAction;
import com.branovia.model.events.SavedFilterEntityChangeEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SmartGroupPropertyMatcher {

    private final SavedFilterService savedFilterService;
    private final SmartGroupPropertyMapper propertyMapper;

    /**
     * Filled lazily by getAllSavedFilters and reset by clearSavedFiltersCache. Both methods
     * synchronize on this instance, and null means the list is reloaded on next use.
     */
    private List<SavedFilter> cachedSavedFilters;

    // Map: filter name -> set of parameters
    private Map<String, Set<String>> parametersMap = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    public SmartGroupPropertyMatcher(SavedFilterService savedFilterService, SmartGroupPropertyMapper propertyMapper) {
        this.savedFilterService = savedFilterService;
        this.propertyMapper = propertyMapper;
    }

    /**
     * A null set returns the cached list instance itself and an empty set returns an empty set.
     * Otherwise the result is a new list of the filters that share at least one key with the
     * mapped parameters.
     */
    public Collection<SavedFilter> matchToGroups(Set<String> endpointServerProperties) {

        if (endpointServerProperties == null) { // return ALL SAVED FILTERS
            return getAllSavedFilters();

        } else if (endpointServerProperties.isEmpty()) { // nothing to match
            return Collections.emptySet();
        }

        // map properties
        Set<String> queryParams = propertyMapper.map(endpointServerProperties);

        return getAllSavedFilters().stream()
                .filter(sf -> !CollectionUtils.intersection(queryParams, extractQueryParameters(sf)).isEmpty())
                .collect(Collectors.toList());
    }

    @EventListener
    public void onSavedFilterChange(SavedFilterEntityChangeEvent event) {
        EventLogger.get().info("Event: " + event);

        SavedFilter savedFilter = event.getEntity();
        // Any action other than UPDATE invalidates the caches; an UPDATE does so only when status
        // or filter changed.
        if (event.getAction() != EntityAction.UPDATE || savedFilter.propertyChanged("status") || savedFilter.propertyChanged("filter")) {
            clearSavedFiltersCache();
            clearPropertyMapping(savedFilter.getName());
        }
    }

    public synchronized void clearSavedFiltersCache() {
        cachedSavedFilters = null;
    }

    /**
     * A null name clears every filter's cached keys; otherwise only that filter's entry is
     * removed.
     */
    public void clearPropertyMapping(String filterName) {
        if (filterName == null) {
            parametersMap.clear();
        } else {
            parametersMap.remove(filterName);
        }
    }

    Set<String> extractQueryParameters(SavedFilter sf) {
        if (sf != null) {
            // Keys are parsed once per filter name and kept until cleared, and on the synchronized
            // map this compute runs under the map's lock. A filter whose JSON fails to parse
            // caches an empty set, so it matches nothing.
            return parametersMap.computeIfAbsent(sf.getName(), name -> {
                try {
                    Map<String, Object> filter = (new ObjectMapper()).readValue(sf.getFilter(), Map.class);
                    return extractKeys(filter).collect(Collectors.toSet());

                } catch (JsonProcessingException e) {
                    return Collections.emptySet();
                }
            });
        }
        return Collections.emptySet();
    }

    /**
     * Collects keys at every nesting depth, then drops those beginning with "$". Example:
     * {"os":{"$in":["a"]},"$or":[{"ip":"x"}]} gives os and ip, because the operator keys are
     * removed but the keys beneath them stay.
     */
    private Stream<String> extractKeys(Map<String, Object> filter) {
        return filter.entrySet().stream()
                .flatMap(e -> {
                    Stream<String> keys = getKeys(e.getValue());
                    if (keys == null) {
                        keys = Collections.singletonList(e.getKey()).stream();
                    } else {
                        keys = Stream.concat(Collections.singletonList(e.getKey()).stream(), keys);
                    }
                    return keys;
                })
                .filter(key -> !key.startsWith("$")); // skip query operators
    }

    private Stream<String> getKeys(Object value) {

        if (value instanceof Map) {
            return extractKeys((Map<String, Object>) value);

        } else if (value instanceof Collection) {
            // Lists are walked item by item; a scalar item yields null, which flatMap treats as an
            // empty stream.
            return ((Collection<Object>) value).stream().flatMap(item -> getKeys(item));
        }
        return null;
    }

    private synchronized List<SavedFilter> getAllSavedFilters() {
        if (cachedSavedFilters == null) {
            cachedSavedFilters = savedFilterService.readAllNotPersonalized(true).stream()
                    .filter(sf -> !sf.getName().equals("All Servers"))
                    .collect(Collectors.toList());
        }
        return cachedSavedFilters;
    }
}
