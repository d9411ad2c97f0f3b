/*
 * Contract for reading computers, groups and update summaries from a WSUS server for one discovery
 * source. Each fetch returns nothing and pushes its results into a caller-supplied consumer. The
 * source and the error consumer are set through setters on the instance, not passed to each fetch
 * call.
 */
package com.branovia.management.discovery.wsus.services;

import com.branovia.management.discovery.wsus.dtos.ComputersUpdate;
import com.branovia.management.discovery.wsus.dtos.PatchApprovalStatusAndSummaries;
import com.branovia.management.discovery.wsus.dtos.PgComputersAndGroups;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;

import java.util.function.Consumer;

public interface WsusClient {

    /**
     * Readable labels for the three fetch operations, one per fetch method below.
     */
    String UPDATE_SUMMARIES_TASK_DESCRIPTION = "Get update summaries per group from WSUS";
    String FETCH_GROUPS_AND_COMPUTERS_TASK_DESCRIPTION = "Get groups and computers in group from WSUS";
    String COMPUTER_UPDATE_SUMMARIES_TASK_DESCRIPTION = "Get update summaries per computer from WSUS";

    /**
     * Results go to the consumer, so a caller gets nothing back from the call itself.
     */
    void fetchComputersAndGroups(Consumer<PgComputersAndGroups> groupComputersSetupDataConsumer);

    void fetchUpdatePatchStatusAndSummaries( Consumer<PatchApprovalStatusAndSummaries> updateSummariesConsumer);

    void setDiscoverySource(WsusDiscoverySource discoverySource);

    void fetchUpdateSummaryPerComputer(Consumer<ComputersUpdate> computerUpdateSummaryConsumer);

    /**
     * Failures are handed to this consumer as Exception values.
     */
    void setErrorHandler(Consumer<Exception> onError);
}
