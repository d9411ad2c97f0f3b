package com.branovia.core.groups.events;

import com.branovia.core.groups.dtos.WsusCrudGroupDto;
import com.branovia.event.EventType;
import com.branovia.event.SingleObjectChangeEvent;

/**
 * Еvent class used to notify about changed Computer or group status.
 */
public class WsusGroupChangeEvent extends SingleObjectChangeEvent<WsusCrudGroupDto> {
    public WsusGroupChangeEvent(Object source) {
        super(source);
        // The type is always CHANGE, fixed at construction.
        setType(EventType.CHANGE);
    }
}
