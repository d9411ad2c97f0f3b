/*
 * Declares JPQL queries over BulkRunTask rows, each filtered by one BulkRunType. They count
 * running or finished tasks, pick stalled ones, look tasks up by endpoint, read the latest start
 * and end times, and bulk-reset a type for another pass. A task counts as started once startTime
 * is set and as unfinished while success is null.
 */
package com.branovia.bulkrun.repositories;

import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.services.BulkRunType;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface BulkRunTaskBaseRepository extends JpaRepository<BulkRunTask,Long> {

    @Query("SELECT COUNT(ct.id) FROM BulkRunTask ct WHERE ct.startTime IS NOT NULL AND ct.success IS NULL AND ct.type = ?1")
    int countStartedAndNotFinished(BulkRunType type);

    @Query("SELECT COUNT(ct.id) FROM BulkRunTask ct WHERE ct.endTime IS NOT NULL AND ct.type = ?1")
    long countEndTimeNotNull(BulkRunType type);

    /**
     * Picks tasks that started before the cutoff and either never reported or reported failure,
     * but only while iteration is below the given cap, so a task stops being retried once it has
     * run that many times.
     */
    @Query("SELECT ct FROM BulkRunTask ct WHERE ct.startTime IS NOT NULL AND (ct.success IS NULL OR ct.success = FALSE) AND ct.startTime < ?1 AND ct.iteration < ?2 AND ct.type = ?3")
    List<BulkRunTask> findWithStartTimeOlderThenAndNotFinishedOrFailed(Date startTimeBefore, int iterations, BulkRunType type);

    @Query("SELECT ct FROM BulkRunTask ct WHERE ct.endpointId in ?1 AND ct.type = ?2")
    List<BulkRunTask> findByEndpointIds(List<Long> endpointIds, BulkRunType type);

    @Query("SELECT MAX(ct.startTime) FROM BulkRunTask ct WHERE ct.type = ?1")
        Date getLastStartTime(BulkRunType type);

    @Query("SELECT MAX(ct.endTime) FROM BulkRunTask ct WHERE ct.type = ?1")
    Date getLastEndTime(BulkRunType type);

    /**
     * Touches every task of the type whatever its state, so all of them look unstarted again.
     */
    @Query("UPDATE BulkRunTask AS ct SET ct.startTime = NULL, ct.iteration = 0 WHERE ct.type = ?1")
    @Modifying
    void resetStartTimeAndIterations(BulkRunType type);

    @Query("SELECT COUNT(ct.id) FROM BulkRunTask ct WHERE ct.startTime IS NOT NULL AND ct.startTime < ?1 AND ct.success IS NULL AND ct.type = ?2")
    int countWithStartTimeOlderThenAndNotFinished(Date startTimeBefore, BulkRunType type);
}
