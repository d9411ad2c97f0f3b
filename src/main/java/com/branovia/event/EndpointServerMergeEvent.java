/*
 * Spring application event holding a from and a to EndpointServer, each set through a chained
 * setter that returns this event and null until set.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;

import org.springframework.context.ApplicationEvent;

public class EndpointServerMergeEvent extends ApplicationEvent {
    /**
     * These fields are package-private, so other classes in this package can read or write them
     * directly without the accessors.
     */
    EndpointServer fromEndpointServer;
    EndpointServer toEndpointServer;

    public EndpointServerMergeEvent(Object source) {
        super(source);
    }

    public EndpointServer getFromEndpointServer() {
        return fromEndpointServer;
    }

    public EndpointServerMergeEvent setFromEndpointServer(EndpointServer fromEndpointServer) {
        this.fromEndpointServer = fromEndpointServer;
        return this;
    }

    public EndpointServer getToEndpointServer() {
        return toEndpointServer;
    }

    public EndpointServerMergeEvent setToEndpointServer(EndpointServer toEndpointServer) {
        this.toEndpointServer = toEndpointServer;
        return this;
    }

    @Override
    public String toString() {
        // Prints both servers through their own toString, so a null server shows as null.
        return "EndpointServerMergeEvent{" +
                "from=" + fromEndpointServer +
                ", to=" + toEndpointServer +
                '}';
    }
}
