/*
 * Work item for one vlinkId. When flagged as delayed it resubmits itself to its pool undelayed;
 * otherwise it runs the consumer for that id. Queue order comes from compareTo: higher priority
 * first, then lower creationIndex.
 */
package com.branovia.es.async;

import com.branovia.es.async.queue.ConsumerFactory;
import com.branovia.es.connector.MachineConsumer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class MachineWorkThreadPoolRunnable implements Runnable, Comparable<MachineWorkThreadPoolRunnable>  {


    private String vlinkId;
    private int priority;
    private boolean isDelayedTask;
    private MachineWorkThreadPoolExecuter pool;

    /**
     * Shared by all instances; getAndIncrement gives each task a unique index rising from 0.
     */
    private static final AtomicLong creationIndexStatic = new AtomicLong(0);
    private final long creationIndex; //used for compare when equal priority

    
    public MachineWorkThreadPoolRunnable(String vlinkId, int priority, MachineWorkThreadPoolExecuter pool) {
        this.vlinkId = vlinkId;
        this.priority = priority;
        this.pool = pool;
        // Tasks start undelayed; executeOrDelayForLater flags them for positive delays.
        this.isDelayedTask = false;
        this.creationIndex = creationIndexStatic.getAndIncrement();
    }
    

    void setDelayedTask() {
        this.isDelayedTask = true;
    }


    @Override
    public String toString() {
        return " [vlinkId=" + vlinkId + ", priority=" + priority + ", isDelayedTask=" + isDelayedTask + ", creationIndex="
                + creationIndex + "]";
    }

    
    private void setNotDelayedTask() {
        this.isDelayedTask = false;
    }


    @Override
    public void run() {
        if (this.isDelayedTask) {
            reinsertToQueue();
        } else {
            runConsumer();
        }
    }
    

    public int getPriority() {
        return this.priority;
    }


    private void reinsertToQueue() {
        // Cleared before re-entry so that when the consumer pool runs this same object, it takes
        // the consumer branch. The object keeps its creationIndex, so it ranks ahead of
        // equal-priority tasks created during the delay.
        setNotDelayedTask();
        pool.executeOrDelayForLater(0, this);
    }


    private void runConsumer() {
        // The decrement comes first, so isMachineInQueue turns false as soon as work begins, and a
        // new insert during execution is counted on its own.
        pool.removeMachineOccuranceFromQueue(getVlinkId());
        MachineConsumer consumer = ConsumerFactory.getInstance().getConsumer();
        consumer.execute(getVlinkId());
    }


    @Override
    public int compareTo(MachineWorkThreadPoolRunnable o) {
        // Example: two tasks of priority 5 with indices 3 and 7 run index 3 first; a priority 6
        // task beats a priority 4 task whatever their indices.
        if (this.priority == o.priority) {
            //return the oldest 
            return this.creationIndex < o.creationIndex  ? -1 : 1;
        }
        
        //higher priority comes first
        if (this.priority > o.priority) {
            return -1;
        } else {
            return 1;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MachineWorkThreadPoolRunnable)) return false;
        MachineWorkThreadPoolRunnable that = (MachineWorkThreadPoolRunnable) o;
        // creationIndex is unique per instance, so two distinct tasks are never equal.
        return Objects.equals(priority, that.priority) &&
                Objects.equals(creationIndex, that.creationIndex);
    }


    @Override
    public int hashCode() {
        return Objects.hash(priority, creationIndex);
    }

    public String getVlinkId() {
        return vlinkId;
    }
}
