/*
 * Listens for computer change events and, when any computers were removed, deletes all of their
 * group activities in one call by id.
 */
package com.branovia.core.groups.services;

import com.branovia.event.EventLogger;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Event listener for the removing computers and corresponding WSUS activities.
 */
@Component
public class ComputerForWsusActivitiesEventHandler {
    private final WsusGroupActivityService wsusGroupActivityService;

    @Autowired
    public ComputerForWsusActivitiesEventHandler(WsusGroupActivityService wsusGroupActivityService) {
        this.wsusGroupActivityService = wsusGroupActivityService;
    }

    /**
     * Listening for computer change event and removes corresponding activities.
     */
    @EventListener
    public void onComputerChange(PgComputerChangeEvent computerChangeEvent) {
        // Every event is logged, including those with no removed computers.
        EventLogger.get().info("Event: " + computerChangeEvent);
        List<PgComputer> removed = computerChangeEvent.getRemoved();

        // CollectionUtils.isEmpty treats null and empty alike, so events without removals skip the
        // delete.
        if (!CollectionUtils.isEmpty(removed)) {
            // Ids are collected into one list so removeByComputerIdIn handles all removed
            // computers together; removing computers 4 and 9 passes [4, 9].
            wsusGroupActivityService.removeByComputerIdIn(
                    removed.stream().map(PgComputer::getId).collect(Collectors.toList()));
        }
    }
}
