/*
 * Application event that carries an optional core server id alongside its source; the id stays
 * null until set. It extends ApplicationEvent directly rather than BaseServerEvent.
 */
package com.branovia.vmanage.server.events;

import org.springframework.context.ApplicationEvent;

public class BaseVlinkStateRemoveEvent extends ApplicationEvent {
    private String coreServerId;

    public BaseVlinkStateRemoveEvent(Object source) {
        super(source);
    }

    /**
     * @return the coreServerId
     */
    public String getCoreServerId() {
        return coreServerId;
    }

    /**
     * @param coreServerId the coreServerId to set
     */
    public BaseVlinkStateRemoveEvent setCoreServerId(final String coreServerId) {
        this.coreServerId = coreServerId;
        // Returning the event lets a caller construct it, set the id and publish it in one
        // expression.
        return this;
    }
}
