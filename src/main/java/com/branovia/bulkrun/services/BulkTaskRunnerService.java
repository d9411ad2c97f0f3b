/*
 * Declares the operations for bulk run tasks, each scoped by a BulkRunType: starting a run that
 * hands ids to a consumer, counting and looking up tasks, and setting or resetting their start and
 * end times and iteration counts.
 */
package com.branovia.bulkrun.services;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.entities.BulkRunTask;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public interface BulkTaskRunnerService {
    /**
     * The consumer takes Long ids but the repository returns BigInteger, so each id has to be
     * converted.
     */
    void triggerRun(BulkRunConfiguration bulkRunConfiguration, Consumer<Long> bulkRunConsumer, BulkRunRepository taskRepository);

    long countStartedAndNotFinished(BulkRunType type);
    long countEndTimeNotNull(BulkRunType type);


    List<BulkRunTask> findByEndpointIds(List<Long> endpointIds, BulkRunType type);
    Date getLastEndTime(BulkRunType type);
    void resetStartTimeAndIterations(BulkRunType type);

    /**
     * Takes a cutoff time, an iteration limit and a type but returns nothing, so any effect on
     * matching tasks happens inside the implementation.
     */
    void findWithStartTimeOlderThenAndNotFinishedAndIterationsSmaller(Date timeAgo, int maxIterations, BulkRunType type);
    void setTaskEndTimeForEndpoint(Long endpointId, BulkRunType taskType,boolean success);
}
