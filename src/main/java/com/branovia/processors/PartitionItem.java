/*
 * Carries one item taken out of a sharded queue along with the index of the shard it came from, so
 * that shard's lock flag can be cleared through the queue once the item has been handled.
 */
package com.branovia.processors;

public class PartitionItem<T> {
    private final T data;
    private final ShardedQueue shardedQueue;
    private final int queueIndex;

    public PartitionItem(T data, ShardedQueue shardedQueue, int index) {
        this.data = data;
        this.shardedQueue = shardedQueue;
        queueIndex = index;
    }

    /**
     * Called once per item, from the finally block in ShardedProcessor.
     */
    public void unlockQueue() {
        shardedQueue.getLocks()[queueIndex] = false;
    }

    public T getData() {
        return data;
    }

    public ShardedQueue getShardedQueue() {
        return shardedQueue;
    }

    public int getQueueIndex() {
        return queueIndex;
    }
}
