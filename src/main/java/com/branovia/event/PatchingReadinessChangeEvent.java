/*
 * Spring application event that pairs an EndpointServer with a PatchingReadinessDto; both are set
 * through chained setters and are null until set.
 */
package com.branovia.event;

import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.model.EndpointServer;

import org.springframework.context.ApplicationEvent;

public class PatchingReadinessChangeEvent extends ApplicationEvent {
    /**
     * These fields are package-private, so classes in this package can reach them without the
     * accessors.
     */
    EndpointServer endpointServer;
    PatchingReadinessDto readinessData;

    public PatchingReadinessChangeEvent(Object source) {
        super(source);
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    /**
     * Sets the single server this event refers to; the event holds no from and to pair.
     */
    public PatchingReadinessChangeEvent setEndpointServer(EndpointServer fromEndpointServer) {
        this.endpointServer = fromEndpointServer;
        return this;
    }

    public PatchingReadinessChangeEvent setReadinessData(PatchingReadinessDto data) {
        this.readinessData = data;
        return this;
    }

    public PatchingReadinessDto getReadinessData() {
        return readinessData;
    }
}
