/*
 * Turns the outcome of a WSUS replica sync task into a GroupStatus and reports it for one WSUS
 * server ID. A failure callback always yields SYNC_FAILED. File output is parsed as JSON into
 * WsusSyncDto and becomes READY only when its status is exactly "OK". Both paths run as the system
 * user and end in registerResultAndJoin. That method either hands the status straight to the
 * updater or, when a shared collector is given, records it there and forwards one combined status
 * when setResult returns true.
 */
package com.branovia.core.groups.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.core.groups.dtos.WsusSyncDto;
import com.branovia.event.AsyncContext;
import com.branovia.model.GroupStatus;
import com.branovia.utils.ConcurrentDataJoin;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicaTaskResultListener extends TaskResultListener
{
    private static final Logger log = LoggerFactory.getLogger(ReplicaTaskResultListener.class);

    private final AsyncContext asyncContext;
    private final Long wsusId;
    private final BiConsumer<Long, GroupStatus> groupStatusPerWsusIdUpdater;
    private final ConcurrentDataJoin<Long, GroupStatus> replicaSyncStatusCollector;

    public ReplicaTaskResultListener(Long wsusId, BiConsumer<Long, GroupStatus> groupStatusPerWsusIdUpdater,
                                     AsyncContext asyncContext,
                                     ConcurrentDataJoin<Long, GroupStatus> replicaSyncStatusCollector)
    {
        this.asyncContext = asyncContext;
        this.wsusId = wsusId;
        this.groupStatusPerWsusIdUpdater = groupStatusPerWsusIdUpdater;
        this.replicaSyncStatusCollector = replicaSyncStatusCollector;
    }

    @Override
    public BiConsumer<Long, String> getOnFail()
    {
        return (atiId, content) -> processReplicaSyncFailure(content);
    }

    @Override
    public BiConsumer<Long, String> getOnFileOutput()
    {
        return (atiId, content) -> processReplicaSyncResult(content);
    }

    private void processReplicaSyncFailure(String message)
    {
        // Any failure callback is recorded as SYNC_FAILED, whatever its content.
        asyncContext.runAsSystemUser(() -> registerResultAndJoin(GroupStatus.SYNC_FAILED));
    }

    private void processReplicaSyncResult(String content)
    {
        asyncContext.runAsSystemUser(() -> {
            // Starts as SYNC_FAILED so that unparseable output still reaches registerResultAndJoin
            // with a status. The comparison is case-sensitive: a status of "OK" gives READY, while
            // "ok" or a missing status gives SYNC_FAILED.
            GroupStatus status = GroupStatus.SYNC_FAILED;
            try
            {
                final WsusSyncDto syncDto = new ObjectMapper().readValue(content, WsusSyncDto.class);
                status = "OK".equals(syncDto.getStatus()) ? GroupStatus.READY : GroupStatus.SYNC_FAILED;
            }
            catch (Exception e)
            {
                log.error("Failed processing of WSUS replica sync activity", e);
            }

            registerResultAndJoin(status);
        });
    }

    private void registerResultAndJoin(GroupStatus groupStatus)
    {
        // An ID of 0 forces SYNC_FAILED whatever the task reported, but the status is still
        // reported under ID 0.
        if (wsusId == 0L)
        {
            log.error("Failed to identify WSUS server");

            groupStatus = GroupStatus.SYNC_FAILED;
        }

        log.info("Synchronized for WSUS replica with ID: {},  status: {}", wsusId, groupStatus);

        // Without a collector, this listener's own status goes directly to the updater, if one is
        // set.
        if (replicaSyncStatusCollector == null)
        {
            if (groupStatusPerWsusIdUpdater != null)
                groupStatusPerWsusIdUpdater.accept(wsusId, groupStatus);
        }
        else if (replicaSyncStatusCollector.setResult(wsusId, groupStatus))
        {
            // Folds every collected status pairwise through GroupStatus.byPriority, starting from
            // null, so byPriority must accept a null first argument. The combined result is
            // reported under this listener's wsusId, that is, the replica whose setResult call
            // returned true.
            final GroupStatus resultStatus = replicaSyncStatusCollector.getResults().stream()
                    .reduce(null, (s1, s2) -> GroupStatus.byPriority(s1, s2));

            log.info("All replicas synchronized with status: {}", resultStatus);

            if (groupStatusPerWsusIdUpdater != null)
                groupStatusPerWsusIdUpdater.accept(wsusId, resultStatus);
        }
    }
}
