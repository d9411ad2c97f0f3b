/*
 * JPA entity listener for ComputerGroup that turns each completed persist, update or remove into a
 * ComputerGroupChangeEvent. Each callback passes the entity and the matching action to sendEvent,
 * which holds publishing back until the transaction commits.
 */
package com.branovia.model.listeners;

import com.branovia.model.ComputerGroup;
import com.branovia.model.events.ComputerGroupChangeEvent;
import com.branovia.model.events.EntityAction;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

public class ComputerGroupEntityListener extends EntityListenerForEvents<ComputerGroup, ComputerGroupChangeEvent> {

  /**
   * Tells the base class which event class to build for each change.
   */
  public ComputerGroupEntityListener() {
    setEventType(ComputerGroupChangeEvent.class);
  }

  @PostPersist
  void onPostPersist(ComputerGroup computerGroup) {
    sendEvent(computerGroup, EntityAction.PERSIST);
  }

  @PostUpdate
  void onPostUpdate(ComputerGroup computerGroup) {
    sendEvent(computerGroup, EntityAction.UPDATE);
  }

  @PostRemove
  void onPostRemove(ComputerGroup computerGroup) {
    sendEvent(computerGroup, EntityAction.REMOVE);
  }
}
