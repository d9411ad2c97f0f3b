/*
 * Starts bulk tasks of one type on endpoints in batches capped by the configuration, and records
 * each task's start and end on BulkRunTask rows. triggerRun counts running tasks, not counting
 * those older than the failure timeout, then asks the caller's repository for unstarted endpoints.
 * It creates any missing task rows and hands each endpoint id to the consumer. When nothing can
 * start and no task is running, it clears startTime on stalled or failed tasks; if there are none
 * and periodical runs are enabled, it resets the whole type once enough time has passed since the
 * last end. setTaskEndTimeForEndpoint closes a task, and the remaining methods pass straight
 * through to the repository.
 */
package com.branovia.bulkrun.services;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.repositories.BulkRunTaskBaseRepository;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.time.services.TimeService;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BulkTaskRunnerServiceImpl implements BulkTaskRunnerService {

    @Autowired
    private TimeService timeService;

    @Autowired
    private BulkRunTaskBaseRepository baseRepository;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    @PermitAll
    @Transactional
    public void triggerRun(BulkRunConfiguration config, Consumer<Long> applyCommandOn, BulkRunRepository taskRepository) {
        final BulkRunType runType = config.getType();
        int runningNum = baseRepository.countStartedAndNotFinished(runType);
        // Tasks started before this instant, which is now minus runFailedAfterMins, are treated as
        // timed out; the same cutoff selects the retry candidates further down.
        final Date longRunningStartedBefore = Date.from(timeService.readCurrentDate().toInstant().minus(config.getRunFailedAfterMins(), ChronoUnit.MINUTES));
        final int longRunning = baseRepository.countWithStartTimeOlderThenAndNotFinished(
                longRunningStartedBefore, runType);
        // Timed-out tasks no longer hold a slot: with 5 started and unfinished, 2 of them older
        // than the cutoff, runningNum becomes 3, so with maxToRun 4 one more can start.
        runningNum -= longRunning;

        final int canStartNum = config.getMaxToRun() - runningNum;
        List<Long> endpointsToRunOn = null;

        if (canStartNum > 0) {
            // Endpoint ids come back as raw query values and are converted with
            // JpaUtil.castToLong; endpointsToRunOn stays null when no slot is free, and the
            // emptiness check below treats null like an empty list.
            endpointsToRunOn = taskRepository.findEndpointIdNotStartedWithLimit(canStartNum).stream().map(JpaUtil::castToLong).collect(Collectors.toList());
        }

        if (!CollectionUtils.isEmpty(endpointsToRunOn)) {
            List<BulkRunTask> tasksToRun = new ArrayList<>(baseRepository.findByEndpointIds(endpointsToRunOn, runType ));
            // Endpoints that already have a task of this type keep and restart that row; only the
            // remaining ones get a newly saved task.
            endpointsToRunOn.removeAll(tasksToRun.stream().map(BulkRunTask::getEndpointId).collect(Collectors.toList()));
            for (Long endpointId : endpointsToRunOn) {
                tasksToRun.add(baseRepository.save(new BulkRunTask().setEndpointId(endpointId).setType(runType)));
            }

            runTasks(applyCommandOn, tasksToRun);

        }
        else {
            if (runningNum == 0) { // if there are still tasks running, wait until it will finish/timeout
                final List<BulkRunTask> failedCandidates = baseRepository.findWithStartTimeOlderThenAndNotFinishedOrFailed(
                        longRunningStartedBefore, config.getMaxIterations(), runType);
                if (failedCandidates.size() > 0) {
                    logger.warn("Resetting failed candidates:" + failedCandidates);
                    for (BulkRunTask task : failedCandidates) {
                        // With startTime cleared, the task drops out of the started counts, and
                        // the change is written when the transaction commits.
                        task.setStartTime(null);
                    }
                } else if (config.isEnablePeriodicalRun()) {
                    // When no task has an end time, the last start plus the failure timeout stands
                    // in as the end; when neither exists, no reset happens.
                    Date lastEndTime = baseRepository.getLastEndTime(runType);
                    if (lastEndTime == null) {
                        Date lastStartTime = baseRepository.getLastStartTime(runType);
                        if (lastStartTime != null)
                            lastEndTime = Date.from(lastStartTime.toInstant().plus(config.getRunFailedAfterMins(), ChronoUnit.MINUTES));
                    }


                    // The delay is converted to seconds and taken back from now, e.g. 2 hours
                    // gives 7200 seconds.
                    final Date endTimeLimit = Date.from(timeService.readCurrentDate().toInstant().minus(
                            (int)(config.getPeriodicalRunDelayHours() * 3600), ChronoUnit.SECONDS));

                    if (lastEndTime != null && lastEndTime.getTime() < endTimeLimit.getTime()) {
                        logger.info("Resetting all for next periodical run");
                        baseRepository.resetStartTimeAndIterations(runType);
                    }
                }
            }
        }
    }

    private void runTasks(Consumer<Long> applyCommandOn, List<BulkRunTask> tasksToRun) {
        for (BulkRunTask task : tasksToRun) {
            // Each start clears the previous outcome and bumps iteration, which the retry query
            // compares with maxIterations.
            task.setStartTime(timeService.readCurrentDate()).setEndTime(null).setSuccess(null).incIteration();
            applyCommandOn.accept(task.getEndpointId());
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public long countStartedAndNotFinished(BulkRunType type) {
        return baseRepository.countStartedAndNotFinished(type);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public long countEndTimeNotNull(BulkRunType type) {
        return baseRepository.countEndTimeNotNull(type);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<BulkRunTask> findByEndpointIds(List<Long>ids, BulkRunType type) {
        return baseRepository.findByEndpointIds(ids, type);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Date getLastEndTime(BulkRunType type) {
        return baseRepository.getLastEndTime(type);
    }

    @Override
    @PermitAll
    @Transactional
    public void resetStartTimeAndIterations(BulkRunType type) {
        baseRepository.resetStartTimeAndIterations(type);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public void findWithStartTimeOlderThenAndNotFinishedAndIterationsSmaller(Date date, int iterations, BulkRunType type) {
        baseRepository.findWithStartTimeOlderThenAndNotFinishedOrFailed(date, iterations, type);
    }

    @Override
    @PermitAll
    @Transactional
    public void setTaskEndTimeForEndpoint(Long id, BulkRunType taskType, boolean success) {
        Validate.notNull(id, "Id cannot be null");
        Validate.notNull(taskType, "Task run type cannot be null");
        List<BulkRunTask> tasks = baseRepository.findByEndpointIds(Collections.singletonList(id), taskType);
        // Only the first task found for the endpoint and type is closed; when none is found,
        // nothing changes.
        if (! tasks.isEmpty()) {
            tasks.get(0).setEndTime(timeService.readCurrentDate()).setSuccess(success);
        }
    }
}
