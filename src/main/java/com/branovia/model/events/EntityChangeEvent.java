/*
 * Spring application event reporting one entity and the action applied to it. Setters return the
 * event so it can be built in one chain. The action stays PERSIST until it is set otherwise.
 * toString appends the entity's recorded changes when the entity is ChangeAware.
 */
package com.branovia.model.events;

import com.branovia.utils.changeaware.ChangeAware;

import org.springframework.context.ApplicationEvent;

public class EntityChangeEvent<T> extends ApplicationEvent {

  private Class<T> type;

  T entity;
  EntityAction action = EntityAction.PERSIST;

  public EntityChangeEvent(Object source) {
    super(source);
  }

  public T getEntity() {
    return entity;
  }

  public EntityChangeEvent<T> setEntity(T entity) {
    this.entity = entity;
    return this;
  }

  public EntityAction getAction() {
    return action;
  }

  public EntityChangeEvent<T> setAction(EntityAction action) {
    this.action = action;
    return this;
  }

  public void setType(Class<T> type) {
    this.type = type;
  }


  @Override
  public String toString() {
    String changes = "";
    if (entity instanceof ChangeAware) {
      changes = ", oldValues=" + ((ChangeAware) entity).getChanges();
    }
    // Calls entity.toString() directly, so the entity must be set before the event is printed.
    return getClass().getSimpleName() + "{" +
        "action=" + action.name() + "," +
        entity.toString() +
        changes +
        '}';
  }
}
