package com.branovia.processors;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

/**
 * Runs items on the executor, one at a time per shard, so items with the same key index are
 * handled in queue order.
 */
public abstract class ShardedProcessor<T> {
    private final static Logger log = LoggerFactory.getLogger(ShardedProcessor.class);
    private final ShardedQueue<T> shardedQueue;
    private final TaskScheduler lostEventScheduler;
    private final Executor taskExecutor;
    private static final int NUM_RETRIES = 3;
    private static final int LOST_EXECUTE_DELAY_SEC = 1;

    /**
     * Failures per item. The entry is cleared after success or after onProcessingFailure, and kept
     * while retries remain.
     */
    private Map<T, Integer> eventRetryCounter = new ConcurrentHashMap<>();

    protected ShardedProcessor(TaskScheduler lostEventScheduler, Executor taskExecutor, Integer sharedQueueShardsSize) {
        this.lostEventScheduler = lostEventScheduler;
        this.taskExecutor = taskExecutor;
        shardedQueue = new ShardedQueue<>(sharedQueueShardsSize);
        shardedQueue.setKeyIndexCalculator(getKeyIndexCalculator());
    }


    protected void processItem(T data) throws Exception {
        // to be implemented by the concrete class
        return;
    }

    protected void onProcessingFailure(T data, Exception e) {
        // to be implemented by the concrete class
    }


    /**
     * Called with the item's shard locked.
     */
    private void processSingleItem(PartitionItem<T> item) {
        T data = item.getData();
        try {
            processItem(data);
        } catch (Exception e) {
            //in case of failure, the event must be re-added to queue if retries are left
            // The shard is unlocked by the caller's finally block, after which the retry task can take it.
            boolean allowedToRetry = allowedToRetry(data, e);
            log.error("Event processing failed, allowedToRetry = {}", allowedToRetry, e);
            if(allowedToRetry) {
                if (log.isDebugEnabled()) {
                    log.debug("Re-adding the failed event to queue: {}", item);
                }

                // The item goes to the back of its shard, behind anything queued there since.
                addAndProcess(data);
                return;
            }

            onProcessingFailure(data, e);
        }

        // Reached after success or after a final failure, but not after a retry.
        eventRetryCounter.remove(data);
    }

    protected boolean allowedToRetry(T data, Exception e) {
        // The first failure counts as 1, so with NUM_RETRIES of 3 the fourth failure of the same
        // item returns false.
        return eventRetryCounter.compute(data, (k, v) -> v == null ? 1 : v + 1) <= NUM_RETRIES;
    }

    public void addAndProcess(T item) {
        // Both the add and the processing happen inside the executor task.
        taskExecutor.execute(() -> {
            shardedQueue.addItem(item);
            this.processItemInternal();
        });

    }

    private void processItemInternal() {
        // Takes the head of the longest unlocked shard, which need not be the item this task
        // added.
        PartitionItem<T> queueItem = shardedQueue.getItemAndLockQueue();
        if(queueItem != null) {
            try {
                processSingleItem(queueItem);
            } finally {
                // Always releases the shard, also when processSingleItem throws.
                queueItem.unlockQueue();
            }
        } else {
            // *** The thread dis-balance protection - not to be deleted! ***
            // There is a chance that one of the threads will consume more elements from the queue than needed,
            // one of the reasons for it is that the size of the queue may change at any moment by other processing threads.
            // To balance this, we schedule additional one-time task for "full" execution.
            log.debug(getClass().getSimpleName() + ": thread dis-balance detected, item was added but none received for processing, re-executing in 1 sec");
            // Only one re-run is scheduled per miss; another miss schedules another.
            lostEventScheduler.schedule(() -> taskExecutor.execute(this::processItemInternal), Instant.now().plus(LOST_EXECUTE_DELAY_SEC, ChronoUnit.SECONDS));
        }
    }

    boolean queueIsEmpty() {
        return shardedQueue.queueIsEmpty();
    }

    protected Function<T, Integer> getKeyIndexCalculator() {
        // Items with equal hash codes always share a shard and so keep their relative order.
        return obj -> Math.abs(Objects.hashCode(obj));
    }
}
