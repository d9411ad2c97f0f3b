/*
 * Runs at patching-component start-up and does nothing when started for a jet agent. Otherwise, if
 * no WSUS sync activity is present and any computer group or computer is still in SYNCHRONIZING or
 * SYNC_FAILED, it asks the operations helper to sync every replica with the primary. After that
 * check, any active WSUS sync activities are handed to the helper to start replica sync.
 */
package com.branovia.core.groups.services;

import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.event.PatchingComponentInitialization;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WsusGroupsInit implements PatchingComponentInitialization {

    private static final Logger log = LoggerFactory.getLogger(WsusGroupsInit.class);

    private final WsusGroupsOperationsHelper wsusGroupsOperationsHelper;
    private final WsusGroupActivityService activityService;
    private final ComputerGroupsService computerGroupsService;
    private final PgComputerService pgComputerService;
    private final WsusGroupsService wsusGroupsService;

    @Autowired
    public WsusGroupsInit(final WsusGroupsOperationsHelper wsusGroupsOperationsHelper,
                          final WsusGroupsService wsusGroupsService,
                          final ComputerGroupsService computerGroupsService,
                          final WsusGroupActivityService activityService,
                          final PgComputerService pgComputerService) {
        this.wsusGroupsOperationsHelper = wsusGroupsOperationsHelper;
        this.activityService = activityService;
        this.computerGroupsService = computerGroupsService;
        this.wsusGroupsService = wsusGroupsService;
        this.pgComputerService = pgComputerService;
    }

    @Override
    public void init(final boolean jetAgent) {
        // Jet agents skip both the status recovery and the replica sync below.
        if (jetAgent) {
            return;
        }
        if (!wsusGroupsService.hasWsusSyncActivity()) {
            // no wsus sync activity is running
            log.info("Wsus sync activity not present: Task \"WSUS Synchronize between Primary and Replicas\" to sync computer groups statuses and computers statuses could start.");
            // sync computer groups statuses and computers statuses still left synchronizing or failed
            List<GroupStatus> synchronizingStatuses = List.of(GroupStatus.SYNCHRONIZING, GroupStatus.SYNC_FAILED);
            // Either count being positive is enough; the computer count is not queried when the
            // group count already matches.
            if (computerGroupsService.countByStatusAnyOf(synchronizingStatuses) > 0 ||
                    pgComputerService.countComputersByGroupStatus(synchronizingStatuses) > 0) {
                log.info("Task \"WSUS Synchronize between Primary and Replicas\" to sync computer groups statuses and computers statuses (SYNCHRONIZING, SYNC_FAILED) for all replicas is started.");
                this.wsusGroupsOperationsHelper.syncAllReplicasWithPrimary();
            }
        }
        // This runs even when the replica sync above was started, so both can be triggered in one
        // init call.
        List<WsusGroupActivity> syncActivities = activityService.readActiveWsusSyncActivities();
        if (!syncActivities.isEmpty()) {
            log.info("Task \"WSUS Synchronize between Primary and Replicas\" to sync replicas for ready wsus group activities is started.");
            this.wsusGroupsOperationsHelper.startReplicaSync(syncActivities);
        }
    }

    @Override
    public String name() {
        // Fixed identifier for this initialization step.
        return "WsusGroupsInit";
    }
}
