/*
 * JPA lifecycle listener that turns each persist, update and remove of a PgWsusServer into a
 * PgWsusServerEntityChangeEvent. The constructor registers that event class with the base
 * listener, and each callback runs after its database operation and hands the entity, with the
 * matching EntityAction, to sendEvent.
 */
package com.branovia.patchgovernance.entities.listeners;

import com.branovia.model.events.EntityAction;
import com.branovia.model.listeners.EntityListenerForEvents;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.events.PgWsusServerEntityChangeEvent;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

public class PgWsusServerEntityListener extends EntityListenerForEvents<PgWsusServer, PgWsusServerEntityChangeEvent> {

    public PgWsusServerEntityListener() {
        setEventType(PgWsusServerEntityChangeEvent.class);
    }

    @PostPersist
    void onPostPersist(PgWsusServer wsusServer) {
        sendEvent(wsusServer, EntityAction.PERSIST);
    }

    @PostUpdate
    void onPostUpdate(PgWsusServer wsusServer) {
        sendEvent(wsusServer, EntityAction.UPDATE);
    }

    @PostRemove
    void onPostRemove(PgWsusServer wsusServer) {
        sendEvent(wsusServer, EntityAction.REMOVE);
    }

}
