/*
 * Common base for this server's application events; it only passes the event source up to
 * ApplicationEvent.
 */
package com.branovia.vmanage.server.events;

import org.springframework.context.ApplicationEvent;

public class BaseServerEvent extends ApplicationEvent {

    private static final long serialVersionUID = -5946403818314934094L;

    public BaseServerEvent(Object source) {
        super(source);
    }
}
