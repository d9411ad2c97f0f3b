/*
 * Exposes one GET route that has the injected helper sync every replica with the primary, then
 * returns a fixed confirmation string.
 */
package com.branovia.core.groups.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = "application/json")
public final class WsusOpsContoller {

    /**
     * Appended to the class mapping, giving
     * /experimental/patch-governance/jobs/sync-wsus-replicas/run.
     */
    private static final String JOBS_SYNC_WSUS_REPLICAS = "jobs/sync-wsus-replicas/run";

    @Autowired
    private WsusGroupsOperationsHelper wsusGroupsOperationsHelper;

    /**
     * Sync all replicas with master
     * @return a confirmation that the synchronization was started
     */
    @RequestMapping(value = JOBS_SYNC_WSUS_REPLICAS, method = RequestMethod.GET)
    public ResponseEntity<String> syncWsusMasterWithReplicas() {

        // The 200 reply is built only after this call returns; if it throws, no confirmation is
        // sent.
        wsusGroupsOperationsHelper.syncAllReplicasWithPrimary();
        return ResponseEntity.ok("Synchronization Replicas with Master server started");

    }
}
