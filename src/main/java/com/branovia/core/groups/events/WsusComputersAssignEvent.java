/*
 * Carries a WsusGroupOperationsDto change, always typed as EventType.CHANGE, together with an
 * endpoint server id, a task id and an overall success flag that publishers fill through chainable
 * setters.
 */
package com.branovia.core.groups.events;

import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.event.EventType;
import com.branovia.event.SingleObjectChangeEvent;

/**
 * Еvent class used to notify about that agent task has been setup
 */
public class WsusComputersAssignEvent extends SingleObjectChangeEvent<WsusGroupOperationsDto> {
    private Long endpointServerId;

    private Long taskId;

    /**
     * Written by setGeneralStatus and read back through isSuccess; it stays false until set.
     */
    private boolean generalStatus;

    public WsusComputersAssignEvent(Object source) {
        super(source);
        // The type is fixed at construction, so publishers never set it themselves.
        setType(EventType.CHANGE);
    }

    public Long getEndpointServerId() {
        return endpointServerId;
    }

    public WsusComputersAssignEvent setEndpointServerId(Long endpointServerId) {
        this.endpointServerId = endpointServerId;
        return this;
    }

    public Long getTaskId() {
        return taskId;
    }

    public WsusComputersAssignEvent setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public WsusComputersAssignEvent setGeneralStatus(boolean generalStatus) {
        this.generalStatus = generalStatus;
        return this;
    }

    public boolean isSuccess() {
        return generalStatus;
    }
}
