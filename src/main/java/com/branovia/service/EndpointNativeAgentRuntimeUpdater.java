/*
 * Copies runtime state from a freshly reported, detached EndpointNativeAgent onto the stored one.
 * Status, agent and last-discovered time are copied directly, and the overview update time is
 * stamped from TimeService. Observed properties are merged by key: stored entries missing from the
 * report are removed, entries present in both get their type and value updated in place, and new
 * entries are moved to the stored agent and appended. The id overload loads the stored agent
 * inside a transaction first.
 */
package com.branovia.service;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.ObservedAgentProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointNativeAgentRuntimeUpdater {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private TimeService timeService;

    @Autowired
    private EndpointNativeAgentService endpointNativeAgentService;

    /**
     * The attached agent is changed in place. New observed property objects from the detached
     * agent become part of the attached list, with their owning agent reset.
     */
    public void updateRuntimePropertiesFrom(EndpointNativeAgent attached, EndpointNativeAgent detachedVagent) {

        log.debug("Updating agents for server " + detachedVagent.getAgent());


        updateSimpleProperties(attached, detachedVagent);
        updateObservedProperties(attached, detachedVagent);
    }

    @Transactional
    public void updateRuntimePropertiesFrom(long endpointAgentId, EndpointNativeAgent detachedVagent) {
        EndpointNativeAgent endpointVagent = endpointNativeAgentService.findById(endpointAgentId);
        updateRuntimePropertiesFrom(endpointVagent, detachedVagent);
    }

    private void updateSimpleProperties(EndpointNativeAgent attached, EndpointNativeAgent detachedVagent) {
        attached.setStatus(detachedVagent.getStatus());
        // The update time is the current time, not a value carried by the detached agent.
        attached.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
        attached.setAgent(detachedVagent.getAgent());
        attached.setLastDiscovered(detachedVagent.getLastDiscovered());
    }

    private void updateObservedProperties(EndpointNativeAgent attached, EndpointNativeAgent detachedVagent) {
        List<ObservedAgentProperty> detachedProperties = detachedVagent.getObservedProperties();
        List<ObservedAgentProperty> attachedProperties = attached.getObservedProperties();

        boolean haveAttached = attachedProperties != null && !attachedProperties.isEmpty();
        boolean haveDetached = detachedProperties != null && !detachedProperties.isEmpty();

        // When neither side has properties, nothing changes, and a null attached list stays null.
        if (!haveDetached && !haveAttached) return;

        // Because the empty list set here cannot be modified, a later merge sees haveAttached
        // false and installs a new ArrayList instead of adding to it.
        if (!haveDetached && haveAttached) {
            // Remove all existing attached properties
            attached.setObservedProperties(Collections.<ObservedAgentProperty>emptyList());
            return;
        }

        if (haveDetached && !haveAttached) {
            // Start from a fresh list; the detached properties are added below
            attachedProperties = new ArrayList<>();
            // The list is set on the agent before the merge, so the entries appended below end up
            // in the agent's own collection.
            attached.setObservedProperties(attachedProperties);
        }

        // Need to delete attached properties not included in detached
        removeDeletedObservedProperties(detachedProperties, attachedProperties);

        // Add detached properties not found in attached or update existent
        addAndUpdateObservedProperties(detachedProperties, attachedProperties, attached);
    }

    /**
     * For example, stored keys {a, b} and reported keys {b, c} remove a and leave {b}.
     */
    private void removeDeletedObservedProperties(List<ObservedAgentProperty> detachedProperties, List<ObservedAgentProperty> attachedProperties) {
        Iterator<ObservedAgentProperty> it = attachedProperties.iterator();
        while(it.hasNext()) {
            ObservedAgentProperty attachedProperty = it.next();
            if (!findByKey(detachedProperties, attachedProperty.getKey()).isPresent()) {
                it.remove();
            }
        }
    }

    /**
     * Continuing the example, b gets the reported type and value, and c is re-parented and
     * appended, giving {b, c}. Additions are buffered until after the loop, so lookups only see
     * entries that already existed. Two reported entries with the same new key are therefore both
     * appended.
     */
    private void addAndUpdateObservedProperties(List<ObservedAgentProperty> detachedProperties, List<ObservedAgentProperty> attachedProperties, EndpointNativeAgent attachedAgent) {
        List<ObservedAgentProperty> toAdd = new ArrayList<>(detachedProperties.size());
        for(ObservedAgentProperty detachedProperty : detachedProperties) {
            Optional<ObservedAgentProperty> existing = findByKey(attachedProperties, detachedProperty.getKey());
            if (!existing.isPresent()) {
                detachedProperty.setEndpointNativeAgent(attachedAgent);
                toAdd.add(detachedProperty);
            } else {
                // Need to update
                ObservedAgentProperty attachedProperty = existing.get();
                attachedProperty.setType(detachedProperty.getType());
                attachedProperty.setValue(detachedProperty.getValue());
            }
        }

        attachedProperties.addAll(toAdd);
    }

    /**
     * Gives the first match only. Every element in the list must have a non-null key, because
     * getKey() is called on each element before comparing.
     */
    private Optional<ObservedAgentProperty> findByKey(List<ObservedAgentProperty> list, final String keyToFind) {
           return list.stream().filter(p -> p.getKey().equals(keyToFind)).findFirst();
    }

}
