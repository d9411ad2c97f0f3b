/*
 * Change event for PgComputer entities; the constructor tags the event with the entity class
 * through setType.
 */
package com.branovia.patchgovernance.events;

import com.branovia.model.events.EntityChangeEvent;
import com.branovia.patchgovernance.entities.PgComputer;

public class PgComputerEntityChangeEvent extends EntityChangeEvent<PgComputer> {

    public PgComputerEntityChangeEvent(Object source) {
        super(source);
        setType(PgComputer.class);
    }

}
