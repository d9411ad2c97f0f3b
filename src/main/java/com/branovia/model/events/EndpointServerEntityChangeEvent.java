/*
 * Event carrying an EndpointServer change, with EndpointServer recorded as its entity type.
 */
package com.branovia.model.events;

import com.branovia.model.EndpointServer;

public class EndpointServerEntityChangeEvent extends EntityChangeEvent<EndpointServer> {

  public EndpointServerEntityChangeEvent(Object source) {
    super(source);
    setType(EndpointServer.class);
  }
}
