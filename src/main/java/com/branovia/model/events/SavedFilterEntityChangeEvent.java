/*
 * Event carrying a SavedFilter change, with SavedFilter recorded as its entity type.
 */
package com.branovia.model.events;

import com.branovia.model.SavedFilter;

public class SavedFilterEntityChangeEvent extends EntityChangeEvent<SavedFilter> {

  public SavedFilterEntityChangeEvent(Object source) {
    super(source);
    setType(SavedFilter.class);
  }
}
