/*
 * Stores and advances WSUS group activities: endpoint-scoped reads pass the fetched list to an
 * optional updater before returning it, assign and sync results are written onto entities loaded
 * by id or by assign task item, and per-computer removal returns the oldest on-hold activity as
 * the next one to process. Recording a sync result feeds straight into replica-sync selection.
 * That selection keeps only each computer's newest activity, decides from the success count and a
 * configured chunk size whether a replica sync should run, and sets the sync start of the chosen
 * rows.
 */
package com.branovia.core.groups.services;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.core.groups.repositories.WsusGroupActivityRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WsusGroupActivityServiceImpl implements WsusGroupActivityService {

    private static final Logger log = LoggerFactory.getLogger(WsusGroupActivityServiceImpl.class);

    // default chunk size when no configuration is present
    private static final int SYNC_CHUNK = 100;

    /**
     * Configuration key read when a caller passes a chunk size of zero or less; its value must
     * parse as an int.
     */
    public static final String WSUS_SYNC_CHUNK_CONF_NAME = "wsus.groups.sync.chunk.size";

    @Autowired
    private WsusGroupActivityRepository activityRepository;

    @Autowired
    private ConfigurationService configurationService;

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> readClientSyncNotActiveByEndpointIdAndUpdate(Long endpointId, Consumer<List<WsusGroupActivity>> updater) {
        // The read runs in the same transaction, so the updater can change the loaded activities
        // before the caller gets them; the updater receives the very list that is returned, and a
        // null updater just skips that step.
        List<WsusGroupActivity> activities = activityRepository
                .findByEndpointIdAndAssignResultIsNotNullAndSyncTaskItemIdIsNullAndOnHoldIsFalseOrderByIdAsc(endpointId);
        if (updater != null) {
            updater.accept(activities);
        }
        return activities;
    }

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> saveAll(List<WsusGroupActivity> operations) {
        return activityRepository.saveAll(operations);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public WsusGroupActivity readOneByAssignTaskItemId(Long atiId) {
        // A null id returns null without querying; when several activities share the assign task
        // item, the first one in the repository's order is returned.
        if (atiId == null) return null;
        List<WsusGroupActivity> activities = activityRepository.findByAssignTaskItemId(atiId);
        return activities.isEmpty() ? null : activities.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<WsusGroupActivity> readBySyncTaskItemId(Long atiId) {
        // Returns null, not an empty list, for a null id, so callers must handle both.
        if (atiId == null) return null;
        return activityRepository.findBySyncTaskItemId(atiId);
    }

    @Override
    @Transactional
    @PermitAll
    public WsusGroupActivity setSingleAssignResult(WsusGroupActivity activity, boolean result) {
        // No save is called here; the new result is written only through the transaction's
        // handling of the loaded entity. A missing row is logged and null is returned instead of
        // throwing.
        WsusGroupActivity persisted = activityRepository.findById(activity.getId()).orElse(null);
        if (persisted != null) {
            persisted.setAssignResult(result);

        } else {
            log.error("Persisted activity not found: {}", activity);
        }
        return persisted;
    }

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> setSyncResult(List<WsusGroupActivity> activities, boolean result) {
        // Entities are reloaded by the ids of the given activities, so only the ids of the input
        // matter; ids with no row simply drop out.
        List<WsusGroupActivity> persisted = activityRepository.findAllByIdIn(activities.stream().map(WsusGroupActivity::getId).collect(Collectors.toList()));
        if (!persisted.isEmpty()) {
            log.info("Activities to be updated with sync result {} are following {}", result, persisted);
            // Only the first reloaded activity's WSUS id is used, with a chunk size of 0 so the
            // configured or default chunk applies; the caller gets the replica-sync selection, not
            // the updated list.
            persisted.forEach(a -> a.setSyncResult(result));
            // select the activities ready for the next replica sync
            return getSuccessActivitiesForReplicaSync(persisted.get(0).getWsusId(), 0);
        } else {
            log.error("Persisted activities not found: {}", activities);
            return Collections.emptyList();
        }
    }

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> removeAllAndReleaseOnHold(Collection<WsusGroupActivity> wsusGroupActivities) {
        // Null or empty input yields an empty list; otherwise each activity is processed on its
        // own and computers with nothing on hold add no entry, so the result can be shorter than
        // the input.
        if (wsusGroupActivities != null && !wsusGroupActivities.isEmpty()) {
            return wsusGroupActivities.stream()
                    .map(this::removeAndReleaseOnHold)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    @Transactional
    @PermitAll
    public WsusGroupActivity removeAndReleaseOnHold(WsusGroupActivity activity) {
        if (activity == null) return null;
        Long computerId = activity.getComputerId();
        // Deletes every non-held activity of the same computer, not just this one; held ones
        // survive and the oldest of them is returned, or null if there is none.
        activityRepository.deleteAllByComputerIdNotOnHold(computerId);
        return retrieveNextOnHold(computerId);
    }

    @Override
    public WsusGroupActivity retrieveNextOnHold(Long computerId) {
        // Declares no transaction of its own; the lowest id counts as the oldest held activity.
        List<WsusGroupActivity> onHold = activityRepository.findByComputerIdAndOnHoldIsTrueOrderByIdAsc(computerId);
        return onHold.isEmpty() ? null : onHold.get(0);
    }

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> setGroupAssignResult(Long taskId, boolean result) {
        List<WsusGroupActivity> activities = activityRepository.findByAssignTaskItemId(taskId);
        // The new result is written through the enclosing transaction, with no save call; an
        // unknown task id gives an empty list.
        activities.forEach(acvt -> acvt.setAssignResult(result));
        return activities;
    }

    @Override
    @Transactional
    @PermitAll
    public List<WsusGroupActivity> readActiveWsusSyncActivities() {
        return activityRepository.findActiveWsusSyncActivities();
    }

    @Override
    @Transactional
    @PermitAll
    public void update(WsusGroupActivity activity) {
        activityRepository.save(activity);
    }

    @Override
    public List<WsusGroupActivity> readNotActiveByEndpointIdFromOldestAndUpdate(Long endpointId, Consumer<List<WsusGroupActivity>> updater) {
        // A null id throws NullPointerException here. Unlike the client-sync read, this method
        // declares no transaction, so the updater runs in whatever transaction the caller
        // provides.
        Validate.notNull(endpointId, "Endpoint ID cannot be null");
        List<WsusGroupActivity> activities = activityRepository
                .findByEndpointIdAndAssignTaskItemIdIsNullAndOnHoldIsFalseOrderByIdAsc(endpointId);
        if (updater != null) {
            updater.accept(activities);
        }
        return activities;
    }

    @Override
    @Transactional
    public Optional<WsusGroupActivity> findById(Long id) {
        return activityRepository.findById(id);
    }

    @Override
    @Transactional
    public void removeByComputerIdIn(Collection<Long> idList) {
        // A null list throws NullPointerException and an empty one IllegalArgumentException, so
        // the bulk delete is never issued without ids.
        Validate.notNull(idList, "Not empty ID list is mandatory");
        Validate.notEmpty(idList, "Not empty ID list is mandatory");
        int deleted = activityRepository.deleteAllByComputerIdIn(idList);
        log.info("{} computer WSUS activities deleted for computer IDs: {}", deleted, idList);
    }

    @Override
    @Transactional
    public List<WsusGroupActivity> getSuccessActivitiesForReplicaSync(String wsusId, int chunkSize) {
        log.info("Getting activities for replica {}", wsusId);
        List<WsusGroupActivity> activities = activityRepository
                .findByWsusIdAndWsusSyncStartIsNullAndOnHoldIsFalseAndSyncResultIsNotNull(wsusId);
        log.info("Activities to be processed with replica sync task => ids [{}]", activities.stream().map(WsusGroupActivity::getId).collect(Collectors.toList()));

        // Grouping by computer lets each computer contribute at most one activity, its highest id,
        // to the decision below.
        Map<Long, List<WsusGroupActivity>> byComputer = activities
                .stream()
                .collect(Collectors.groupingBy(WsusGroupActivity::getComputerId));

        // Latest activities are split by sync result; a null result falls under the empty Optional
        // key, which marks computers whose latest activity is not done yet.
        Map<Optional<Boolean>, List<WsusGroupActivity>> syncActivityBySyncStatus = byComputer.entrySet().stream()
                .map(computerActivities -> {
                    log.info("Getting latest wsus group activity for computer [id = {}]", computerActivities.getKey());
                    return selectLatestWithResultIfExists(computerActivities.getValue());
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.groupingBy(wga -> Optional.ofNullable(wga.getSyncResult())));

        List<WsusGroupActivity> resultList = Collections.emptyList();
        // The TRUE key holds the successes; FALSE entries are never selected.
        List<WsusGroupActivity> successResult = syncActivityBySyncStatus.get(Optional.of(Boolean.TRUE));

        if (CollectionUtils.isEmpty(successResult)) {
            // no any activity to sync
            log.warn("None Wsus Group Activities are done successfully. Nothing to sync in replica.");
            return resultList;
        }

        int syncChunk = chunkSize;
        // Example: chunkSize 0 with no configuration row gives 100; a stored value that does not
        // parse as an int throws NumberFormatException.
        if (chunkSize <= 0) {
            Configuration syncChunkConf = configurationService.readByKey(WSUS_SYNC_CHUNK_CONF_NAME);
            syncChunk = syncChunkConf == null ? SYNC_CHUNK : Integer.parseInt(syncChunkConf.getValue());
        }
        // Example with chunk 100: two computers latest TRUE and one with a null result give 2
        // successes, under 100, so nothing is selected or marked; with no null results the two
        // successes are selected at once. When the chunk is reached, the whole success list is
        // taken.
        if (syncActivityBySyncStatus.get(Optional.empty()) == null) {
            // all activities are done successfully or not.
            log.info("All Wsus Group Activities are done (successfully or not). Do Replica sync for Successfully only.");
            resultList = successResult;
        } else if (successResult.size() >= syncChunk) {
            log.info("Some Wsus Group Activities are done successfully ( size = {}). Do Replica sync for chunk {} of them.", successResult.size(), syncChunk);
            resultList = successResult;

        }
        if (!resultList.isEmpty()) {
            // For replica sync are selected successful activities only, which are not synced yet
            log.info("Setting wsus sync start flag 'TRUE' for processed wsus group activities");
            // Setting sync start for the selected ids happens in the same transaction as the
            // selection that produced them.
            activityRepository.setWsusSyncStartForIds(resultList.stream().map(WsusGroupActivity::getId).collect(Collectors.toList()));
        }
        return resultList;
    }

    @Transactional
    @PermitAll
    public void deleteOrphanActivities() {
        // The whole delete of orphaned activities is a single repository call.
        activityRepository.deleteAllAgentTaskItemOrphans();
    }

    /**
     * Picks the activity with the highest id whatever its sync result; a null or empty list gives
     * an empty Optional, which the caller filters out.
     */
    private Optional<WsusGroupActivity> selectLatestWithResultIfExists(List<WsusGroupActivity> activities) {
        if (CollectionUtils.isEmpty(activities)) {
            log.warn("There are no activities to be processed");
            return Optional.empty();
        }
        Optional<WsusGroupActivity> latestWsusGroupActivity = activities.stream()
                .max(Comparator.comparingLong(WsusGroupActivity::getId));

        latestWsusGroupActivity.ifPresent(wga ->
                log.info("Latest wsus group activity for computer [id = {}] is {}", wga.getComputerId(), wga)
        );

        return latestWsusGroupActivity;
    }

}
