/*
 * Declares group work against one given EndpointServer: creating and deleting groups, applying an
 * operations DTO together with its activity rows, and syncing primary and replica servers. It also
 * updates a stored group through a Consumer, reports whether any WSUS sync activity exists, and
 * exposes three computer and group services through getters.
 */
package com.branovia.core.groups.services;

import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.core.groups.dtos.WsusCrudGroupDto;
import com.branovia.core.groups.dtos.WsusGroupOperationsDto;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.PgComputerService;

import java.util.List;
import java.util.function.Consumer;

public interface WsusGroupsService {
    boolean create(String uid, String name, EndpointServer endpointServer);

    boolean delete(String wsusUid, EndpointServer endpointServer);

    boolean assignRemoveGroup(WsusGroupOperationsDto operations, EndpointServer endpointServer, List<WsusGroupActivity> activities);

    PgComputerService getPgComputerService();

    PgComputerReadService getPgComputerReadService();

    ComputerGroupsService getComputerGroupsService();

    /**
     * isConcurrent is a boxed Boolean, so callers may pass null as well as true or false. The
     * helper's syncReplicasWithPrimary takes the same kind of flag.
     */
    boolean syncBetweenGeneralAndReplica(EndpointServer iwsServer, TaskResultListener taskResultListener, Boolean isConcurrent);

    void updatePersistedGroup(final WsusCrudGroupDto dto, final Consumer<ComputerGroup> updater);

    boolean hasWsusSyncActivity();

    EndpointServer getPrimaryWsusEndpointServer();
}
