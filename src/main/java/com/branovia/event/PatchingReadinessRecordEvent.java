/*
 * Single-object change event whose payload is an EndpointReadiness record, with no members of its
 * own.
 */
package com.branovia.event;

import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;

public class PatchingReadinessRecordEvent extends SingleObjectChangeEvent<EndpointReadiness> {
    public PatchingReadinessRecordEvent(Object source) {
        super(source);
    }
}
