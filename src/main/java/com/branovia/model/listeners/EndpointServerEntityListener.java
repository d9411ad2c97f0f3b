/*
 * JPA entity listener for EndpointServer that maps post-persist, post-update and post-remove
 * callbacks to an EndpointServerEntityChangeEvent with the matching action. The base class
 * publishes that event after commit.
 */
package com.branovia.model.listeners;

import com.branovia.model.EndpointServer;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.events.EntityAction;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

public class EndpointServerEntityListener extends EntityListenerForEvents {

  public EndpointServerEntityListener() {
    // The event class needs a public constructor taking one Object, because the base class calls
    // it reflectively.
    setEventType(EndpointServerEntityChangeEvent.class);
  }

  @PostPersist
  void onPostPersist(EndpointServer endpointServer) {
    sendEvent(endpointServer, EntityAction.PERSIST);
  }

  @PostUpdate
  void onPostUpdate(EndpointServer endpointServer) {
    sendEvent(endpointServer, EntityAction.UPDATE);
  }

  @PostRemove
  void onPostRemove(EndpointServer endpointServer) {
    sendEvent(endpointServer, EntityAction.REMOVE);
  }
}
