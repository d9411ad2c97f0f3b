package com.branovia.core.groups.services;

import com.branovia.core.groups.events.WsusComputersAssignEvent;
import com.branovia.core.groups.events.WsusGroupChangeEvent;

/**
 * Handles the results of WSUS group operations and of assigning client endpoints to WSUS groups.
 */
public interface WsusEventsProcessor
{
    /**
     * Handle the result of group operation.
     * @param event the group operation result
     */
    void onWsusGroupOperationResult(WsusGroupChangeEvent event);

    /**
     * Handle the result of group client assignment operation.
     * @param event the group client assignment result
     */
    void onWsusGroupAssignmentResult(WsusComputersAssignEvent event);
}
