/*
 * Listens for endpoint server entity change events and, when an endpoint is removed, has the
 * readiness service delete that endpoint's readiness data. Every event is logged.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.event.EventLogger;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.events.EntityAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EndpointHandlerForPatchingReadiness {

    @Autowired
    private EndpointReadinessService endpointReadinessService;

    @Async
    @EventListener
    public void onChange(EndpointServerEntityChangeEvent endpointServerChangeEvent) {
        EventLogger.get().info("Event: " + endpointServerChangeEvent);
        // Only REMOVE triggers work; other actions are only logged.
        if (EntityAction.REMOVE == endpointServerChangeEvent.getAction()) {
            endpointReadinessService.deleteByEndpointServer(endpointServerChangeEvent.getEntity());
        }
    }
}
