/*
 * Exposes a GET endpoint that walks every server returned by pgWsusServerService, asks
 * wsusGroupActivityService for that server's activities through
 * getSuccessActivitiesForReplicaSync, hands each list to
 * wsusGroupsOperationsHelper.startReplicaSync, and returns the summed size of the lists under the
 * key found. Servers are handled one after another in the order readAll returns them.
 */
package com.branovia.core.groups.controllers;

import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.core.groups.services.WsusGroupActivityService;
import com.branovia.core.groups.services.WsusGroupsOperationsHelper;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgWsusServerService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Route for the WSUS activities synchronization.
 */
@RestController
@RequestMapping(value = "/experimental/wsus-activities")
public class WsusActivitiesController {
    private final WsusGroupActivityService wsusGroupActivityService;
    private final PgWsusServerService pgWsusServerService;
    private final WsusGroupsOperationsHelper wsusGroupsOperationsHelper;

    @Autowired
    public WsusActivitiesController(WsusGroupActivityService wsusGroupActivityService, PgWsusServerService pgWsusServerService, WsusGroupsOperationsHelper wsusGroupsOperationsHelper) {
        this.wsusGroupActivityService = wsusGroupActivityService;
        this.pgWsusServerService = pgWsusServerService;
        this.wsusGroupsOperationsHelper = wsusGroupsOperationsHelper;
    }

    @GetMapping(value = "run-sync")
    public Map<String, Object> runSync() {
        Map<String, Object> result = new TreeMap<>();
        // A one-element array holds the running total because a lambda can only capture
        // effectively final locals; its single slot can still be updated inside forEach.
        int[] found = {0};
        pgWsusServerService.readAll().stream()
                .map(PgWsusServer::getUid)
                .forEach(wsusId -> {
                    List<WsusGroupActivity> activitiesToSync = wsusGroupActivityService.getSuccessActivitiesForReplicaSync(wsusId, 1);
                    wsusGroupsOperationsHelper.startReplicaSync(activitiesToSync);
                    // The count is the size of the same list passed to startReplicaSync, so two
                    // servers yielding 3 and 2 activities give found = 5.
                    found[0] += activitiesToSync.size();
                });

        result.put("found", found[0]);
        return result;
    }
}
