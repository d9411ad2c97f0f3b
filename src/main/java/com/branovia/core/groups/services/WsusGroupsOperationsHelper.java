/*
 * Declares WSUS group operations keyed by WSUS id and uid. These cover creating and deleting
 * groups, applying batches of assign and remove operations, and syncing replica servers with the
 * primary one, whose EndpointServer can be fetched.
 */
package com.branovia.core.groups.services;

import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.WsusTargeting;
import com.branovia.utils.ConcurrentDataJoin;

import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.tuple.Pair;

public interface WsusGroupsOperationsHelper {
    void create(String wsusId, String wsusUid);
    void delete(String wsusUid);

    /**
     * Each element pairs a String and targeting key with the operations to apply under it.
     * ignoredComputers uses ComputerWsusId, which adds a computer id to a uid and a targeting
     * mode.
     */
    void assignRemoveGroup(Collection<Pair<Pair<String, WsusTargeting>, WsusGroupOperationsDto>> operationsDtos, Set<ComputerWsusId> ignoredComputers);

    void startReplicaSync(Collection<WsusGroupActivity> activities);

    EndpointServer getPrimaryWsusEndpointServer();

    /**
     * Syncs replicas with the primary WSUS.
     */
    void syncReplicasWithPrimary(BiConsumer<Long, GroupStatus> statusListener, Boolean isConcurrent);

    void syncAllReplicasWithPrimary();

    boolean syncReplica(BiConsumer<Long, GroupStatus> statusListener, PgWsusServer replica, ConcurrentDataJoin<Long, GroupStatus> joinCollector, Boolean isForce);
}
