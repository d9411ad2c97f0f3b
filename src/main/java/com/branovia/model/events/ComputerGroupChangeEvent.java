/*
 * Event for ComputerGroup changes that adds a free-text message to the base event's entity and
 * action. The message is set fluently. toString prints the message, entity and action, plus the
 * recorded changes when the entity is ChangeAware.
 */
package com.branovia.model.events;

import com.branovia.model.ComputerGroup;
import com.branovia.utils.changeaware.ChangeAware;

public class ComputerGroupChangeEvent extends EntityChangeEvent<ComputerGroup> {

  private String message;

  public ComputerGroupChangeEvent(Object source) {
    super(source);
    setType(ComputerGroup.class);
  }

  public String getMessage() {
    return message;
  }

  public ComputerGroupChangeEvent setMessage(String message) {
    this.message = message;
    return this;
  }

  @Override
  public String toString() {
    String changes = "";
    if (entity instanceof ChangeAware) {
      changes = ", oldValues=" + ((ChangeAware) entity).getChanges();
    }
    // String concatenation prints a null message or entity as the text null.
    return "ComputerGroupChangeEvent{" +
        "message='" + message + '\'' +
        ", entity=" + entity +
        changes +
        ", action=" + action +
        '}';
  }
}
