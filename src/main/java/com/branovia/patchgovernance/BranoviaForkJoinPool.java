package com.branovia.patchgovernance;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * Fork-join pools for the server's parallel streams, kept apart from the common pool. The shared
 * pool serves short jobs; newForkJoinPool gives a job its own pool whose threads carry its name.
 */
public enum BranoviaForkJoinPool {
    INSTANCE;

    private final ForkJoinPool forkJoinPool = newForkJoinPool("BranoviaFJP");

    public ForkJoinPool getForkJoinPool() {
        return forkJoinPool;
    }

    public ForkJoinPool newForkJoinPool(String name) {
        return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + thread.getPoolIndex());
            return thread;
        }, null, false);
    }
}
