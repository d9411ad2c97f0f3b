/*
 * Single-object change event carrying an EndpointServer, with no members beyond the base class.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;

public class EndpointCreateEvent extends SingleObjectChangeEvent<EndpointServer>{
    public EndpointCreateEvent(Object source) {
        super(source);
    }
}
