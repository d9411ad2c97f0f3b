/*
 * JPA lifecycle listener that turns each persist, update and remove of a PgComputer into a
 * PgComputerEntityChangeEvent. The constructor registers that event class with the base listener,
 * and each callback runs after its database operation and passes the entity with the matching
 * EntityAction to sendEvent.
 */
package com.branovia.patchgovernance.listeners;

import com.branovia.model.events.EntityAction;
import com.branovia.model.listeners.EntityListenerForEvents;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.PgComputerEntityChangeEvent;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

public class PgComputerEntityListener extends EntityListenerForEvents<PgComputer, PgComputerEntityChangeEvent> {

    public PgComputerEntityListener() {
        setEventType(PgComputerEntityChangeEvent.class);
    }

    @PostPersist
    void onPostPersist(PgComputer computer) {
        sendEvent(computer, EntityAction.PERSIST);
    }

    @PostUpdate
    void onPostUpdate(PgComputer computer) {
        sendEvent(computer, EntityAction.UPDATE);
    }

    @PostRemove
    void onPostRemove(PgComputer computer) {
        sendEvent(computer, EntityAction.REMOVE);
    }

}
