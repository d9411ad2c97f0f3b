/*
 * Change event for PgWsusServer entities; the constructor tags the event with the entity class
 * through setType.
 */
package com.branovia.patchgovernance.entities.events;

import com.branovia.model.events.EntityChangeEvent;
import com.branovia.patchgovernance.entities.PgWsusServer;

public class PgWsusServerEntityChangeEvent extends EntityChangeEvent<PgWsusServer> {

    public PgWsusServerEntityChangeEvent(Object source) {
        super(source);
        setType(PgWsusServer.class);
    }

}
