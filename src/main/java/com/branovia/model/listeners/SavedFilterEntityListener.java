/*
 * JPA entity listener for SavedFilter that maps persist, update and remove callbacks to a
 * SavedFilterEntityChangeEvent with the matching action. The base class publishes that event only
 * after the transaction commits. A separate hook that runs before an update or remove touches the
 * filter's computer groups first.
 */
package com.branovia.model.listeners;

import com.branovia.model.SavedFilter;
import com.branovia.model.events.EntityAction;
import com.branovia.model.events.SavedFilterEntityChangeEvent;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

public class SavedFilterEntityListener 
    extends EntityListenerForEvents<SavedFilter, SavedFilterEntityChangeEvent> {

  public SavedFilterEntityListener() {
    setEventType(SavedFilterEntityChangeEvent.class);
  }

  @PostPersist
  void onPostPersist(SavedFilter savedFilter) {
    sendEvent(savedFilter, EntityAction.PERSIST);
  }

  @PostUpdate
  void onPostUpdate(SavedFilter savedFilter) {
    sendEvent(savedFilter, EntityAction.UPDATE);
  }

  @PostRemove
  void onPostRemove(SavedFilter savedFilter) {
    sendEvent(savedFilter, EntityAction.REMOVE);
  }

  /**
   * Loads the computer groups collection before the saved filter is updated or removed.
   */
  @PreRemove
  @PreUpdate
  void onPreUpdateRemove(SavedFilter savedFilter) {
    // size() is called only to make the provider load the collection, and its result is discarded.
    savedFilter.getComputerGroups().size(); // pre-warm
  }
}
