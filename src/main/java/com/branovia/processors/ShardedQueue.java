/*
 * Spreads items over a fixed number of FIFO lists, choosing each item's list by a key index modulo
 * the shard count. It hands out one item at a time from the longest unlocked list and marks that
 * list as locked. The flag is cleared later by writing into the array returned by getLocks.
 * Adding, taking and the emptiness check are synchronized on the queue. Items with equal keys
 * share a list, so no second item from that list is handed out while one is locked.
 */
package com.branovia.processors;

import java.util.LinkedList;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardedQueue<T> {
    private final static Logger log = LoggerFactory.getLogger(ShardedQueue.class);
    private static final int DEFAULT_NUM_OF_SHARDS = 20;
    private final int NUM_OF_SHARDS;
    private final LinkedList<T>[] queues;
    private Function<T, Integer> keyIndexCalculator = obj -> Math.abs(Objects.hashCode(obj));

    private final boolean [] locks;

    /**
     * A null, zero or negative count falls back to 20 shards.
     */
    public ShardedQueue(Integer numOfShards) {
        if(null == numOfShards || numOfShards <= 0) {
            NUM_OF_SHARDS = DEFAULT_NUM_OF_SHARDS;
        } else {
            NUM_OF_SHARDS = numOfShards;
        }
        log.info("Initializing sharded queue with size: {}", NUM_OF_SHARDS);
        queues = new LinkedList[NUM_OF_SHARDS];
        locks = new boolean[NUM_OF_SHARDS];
        for (int i = 0; i < NUM_OF_SHARDS; ++i) {
            queues[i] = new LinkedList<T>();
            locks[i] = false;
        }
    }

    public synchronized PartitionItem<T> getItemAndLockQueue() {
        int index = -1;
        int maxLen = 0;
        int i = 0;

        for (LinkedList<T> queue : queues) {
            if(!locks[i]) {
                if(queue.size() > maxLen) {
                    maxLen = queue.size();
                    index = i;
                }
            }
            ++i;
        }

        // maxLen stays 0 when every unlocked list is empty or every list is locked. Ties go to the
        // lowest index, since only a strictly longer list replaces the current pick.
        if(0 == maxLen) {
            return null;
        }

        locks[index] = true;
        T toProcess = queues[index].remove();
        return new PartitionItem<>(toProcess, this, index);
    }

    public synchronized void addItem(T item) {
        // floorMod keeps negative keys in range, e.g. -3 with 20 shards maps to 17.
        int index = Math.floorMod(keyIndexCalculator.apply(item), NUM_OF_SHARDS);
        this.queues[index].add(item);
    }

    synchronized boolean queueIsEmpty() {
        int i = 0;
        for(LinkedList<T> queue : queues) {
            if(locks[i] || !queue.isEmpty()) {
                return false;
            }
            ++i;
        }

        return true;
    }

    public void setKeyIndexCalculator(final Function<T, Integer> keyIndexCalculator) {
        this.keyIndexCalculator = keyIndexCalculator;
    }

    public boolean[] getLocks() {
        return locks;
    }
}
