/*
 * Declares storage operations for WsusGroupActivity rows. These include lookups by endpoint, by
 * assign or sync task item id and by id, recording assign and sync results, removal paired with
 * release of held rows, retrieval of the next held row, and cleanup by computer ids or of orphan
 * rows.
 */
package com.branovia.core.groups.services;

import com.branovia.core.groups.entities.WsusGroupActivity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface WsusGroupActivityService {
    List<WsusGroupActivity> readClientSyncNotActiveByEndpointIdAndUpdate(Long endpointId, Consumer<List<WsusGroupActivity>> updater);


    List<WsusGroupActivity> saveAll(List<WsusGroupActivity> activities);

    WsusGroupActivity readOneByAssignTaskItemId(Long taskItemId);

    List<WsusGroupActivity> readBySyncTaskItemId(Long taskItemId);

    /**
     * The boolean parameter means different things in these methods: error here and in
     * setSyncResult, but result in setGroupAssignResult. Callers must pass the flag that each
     * parameter names.
     */
    WsusGroupActivity setSingleAssignResult(WsusGroupActivity activity, boolean error);

    List<WsusGroupActivity> setSyncResult(List<WsusGroupActivity> activities, boolean error);

    List<WsusGroupActivity> removeAllAndReleaseOnHold(Collection<WsusGroupActivity> activities);

    WsusGroupActivity removeAndReleaseOnHold(final WsusGroupActivity handledActivity);

    WsusGroupActivity retrieveNextOnHold(Long handledEndpointId);

    List<WsusGroupActivity> setGroupAssignResult(final Long assignTaskItemId, final boolean result);


    List<WsusGroupActivity> readActiveWsusSyncActivities();

    void update(WsusGroupActivity wsusGroupActivity);

    List<WsusGroupActivity> readNotActiveByEndpointIdFromOldestAndUpdate(final Long endpointId, final Consumer<List<WsusGroupActivity>> updater);

    Optional<WsusGroupActivity> findById(final Long id);

    void removeByComputerIdIn(Collection<Long> computerIds);

    List<WsusGroupActivity> getSuccessActivitiesForReplicaSync(String wsusUid, int periodInHours);

    void deleteOrphanActivities();
}
