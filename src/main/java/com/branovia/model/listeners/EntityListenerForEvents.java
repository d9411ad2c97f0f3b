/*
 * Shared base for JPA entity listeners that turns an entity change into a Spring application event
 * once the surrounding transaction commits. A subclass sets the event class in its constructor.
 * Each lifecycle callback then calls sendEvent, which registers an after-commit hook. That hook
 * builds the event reflectively, sets the entity and action, and publishes it through a lazily
 * looked-up publisher.
 */
package com.branovia.model.listeners;

import com.branovia.model.events.EntityAction;
import com.branovia.model.events.EntityChangeEvent;
import com.branovia.utils.BeanUtil;
import com.branovia.utils.changeaware.ChangeAware;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EntityListenerForEvents<O extends ChangeAware, E extends EntityChangeEvent<O>> {

  private Class<E> eventType;

  private ApplicationEventPublisher eventPublisher;


  /**
   * Must run inside an active transaction synchronization, or registerSynchronization throws
   * IllegalStateException.
   */
  protected void sendEvent(final O changeAwareEntity, final EntityAction action) {

    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {

      @Override
      public void afterCommit() {

        // An UPDATE with no recorded changes publishes nothing, while PERSIST and REMOVE always
        // publish.
        if (action != EntityAction.UPDATE || changeAwareEntity.hasChanges()) {
          try {
            // Here this is the anonymous synchronization object, so it becomes the event's source.
            getEventPublisher()
                .publishEvent(
                    eventType
                        .getConstructor(Object.class)
                        .newInstance(this)
                        .setEntity(changeAwareEntity)
                        .setAction(action)
                );
          } catch (Exception e) {
            throw new IllegalStateException("Cannot build instance of " + eventType.getSimpleName());
          }

        }
      }
    });
  }


  private ApplicationEventPublisher getEventPublisher() {
    if (eventPublisher == null) {
      eventPublisher = BeanUtil.getApplicationEventPublisher();
    }
    // Before the application context is set (entities saved during start-up) the event is
    // dropped; the lookup is tried again at the next event.
    return eventPublisher != null ? eventPublisher : event -> {
    };
  }


  public void setEventType(Class<E> eventType) {
    this.eventType = eventType;
  }
}
