/*
 * Runs per-machine work on a fixed-size pool of daemon consumer threads whose waiting tasks sit in
 * a PriorityBlockingQueue, so higher priority goes first and, within a priority, older tasks go
 * first. insertToQueue hands a task straight to the consumer pool, or for a positive delay
 * schedules it on a separate scheduled executor; when the delay ends the task re-enters
 * executeOrDelayForLater with zero delay. A per-vlinkId counter goes up when a task is handed to
 * the consumer pool and down when the task starts or is rejected, which is what isMachineInQueue
 * reads. initialize must run before any delayed insert, because executeDelayPool is null until
 * then; the consumer pool is built lazily on first use.
 */
package com.branovia.es.async;

import com.branovia.es.config.SystemConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineWorkThreadPoolExecuter implements MachineWorkPool {


    private static final Logger logger = LoggerFactory.getLogger(MachineWorkThreadPoolExecuter.class);
    /**
     * Null until startConsumers or the first undelayed insert calls getOrCreateThreadPool.
     */
    private ExecutorService threadPool = null;
    private ScheduledThreadPoolExecutor executeDelayPool = null;


    /**
     * Set in createPool and given to the ThreadPoolExecutor, so dumpQueueContentTo sees the tasks
     * still waiting for a consumer thread.
     */
    private BlockingQueue<Runnable> workQueue;
    /**
     * Counts tasks handed to the consumer pool that have not yet started. Delayed tasks are not
     * counted until they re-enter. Entries are only removed by stop's clear.
     */
    private ConcurrentMap<String, AtomicInteger> machineIdToNumberOfOccurrencesInQueue = new ConcurrentHashMap<>();
    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * object.
     */
    private volatile static MachineWorkThreadPoolExecuter staticPool;

    
    public static MachineWorkPool getInstance() {
        if(staticPool == null){
            synchronized (MachineWorkThreadPoolExecuter.class) {
                if (staticPool == null) {
                    staticPool = new MachineWorkThreadPoolExecuter();
                }
            }
        }
        return staticPool;
    }


    /**
     * MachineWorkPoolFactory keeps its own reference once it is set, so a swap made after that
     * does not reach callers of the factory.
     */
    static void setInstaceForTestsOnly(MachineWorkThreadPoolExecuter staticPool) {
        MachineWorkThreadPoolExecuter.staticPool = staticPool;
    }

    @Override
    public void initialize() {
        // These five threads only wait out delays: when a delayed task fires it just resubmits
        // itself to the consumer pool.
        executeDelayPool = new ScheduledThreadPoolExecutor(5);
    }


    @Override
    public void startConsumers() {
        // Only builds the executor; ThreadPoolExecutor starts its core threads as tasks are
        // submitted.
        getOrCreateThreadPool();
    }


    private ExecutorService getOrCreateThreadPool() {
        if (threadPool == null) {
            // Used as both core and maximum size; with an unbounded queue the pool never grows
            // past core, and the 15-minute keep-alive does not apply to core threads.
            int vmConsumersSize = SystemConfig.getInstance().getNumberOfQueueConsumers();
            threadPool = createPool(vmConsumersSize);
        }
        return threadPool;
    }


    private ExecutorService createPool(int vmConsumersSize) {
        workQueue = createBlockingQueue();
        ThreadFactory threadFactory = getThreadFactory();

        // afterExecute gets a non-null t when the task's run threw, and ThreadPoolExecutor then
        // replaces that worker thread.
        return new ThreadPoolExecutor(vmConsumersSize, vmConsumersSize, 15, TimeUnit.MINUTES, workQueue, threadFactory) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if (t != null) {
                    logThatWorkerThreadDied(Thread.currentThread(), t);
                }
            }
        };
    }

    @Override
    public void dumpQueueContentTo(Writer writer) throws IOException {
        MachineWorkThreadPoolRunnable[] queueContentAsArray;
        // PriorityBlockingQueue.toArray returns elements in no particular order, so the dump is
        // not in execution order.
        synchronized (workQueue) {
            queueContentAsArray = workQueue.toArray(new MachineWorkThreadPoolRunnable[workQueue.size()]);
        }
        for (MachineWorkThreadPoolRunnable machineWorkThreadPoolRunnable : queueContentAsArray) {
            try {
                writer.write(machineWorkThreadPoolRunnable.toString());
                writer.append("\n");
            } catch (IOException e) {
                logger.error("Couldn't write object {} to Writer", machineWorkThreadPoolRunnable);
                throw e;
            }
        }
    }



    /**
     * @return new instance of PriorityBlockingQueue which holds the waiting tasks 
     */
    protected static BlockingQueue<Runnable> createBlockingQueue() {
        // Uses the natural order from MachineWorkThreadPoolRunnable.compareTo.
        return new PriorityBlockingQueue<Runnable>();
    }


    private ThreadFactory getThreadFactory() {
        final String name = "Worker-";
        return new ThreadFactory() {
            private AtomicLong index = new AtomicLong(0);
            @Override
            public Thread newThread(Runnable r) {
                // incrementAndGet starts at 1, giving names Worker-1, Worker-2 and so on. Daemon
                // threads do not keep the JVM alive.
                Thread thread = new Thread(r, name + index.incrementAndGet());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) -> logThatWorkerThreadDied(t, e));
                return thread;
            }
        };
    }


    private void logThatWorkerThreadDied(Thread thread, Throwable throwable) {
        logger.error(String.format("Worker thread %s (%d) just died %s, %s", thread.getName(), thread.getId(), throwable.getClass().getSimpleName(), throwable.getMessage()), throwable);
    }


    @Override
    public void stop() throws Exception{
        try {
            // Counts are cleared because shutdownNow drops waiting tasks, which would then never
            // decrement them. The executors are not reset, so later undelayed inserts are rejected
            // and their count is rolled back.
            machineIdToNumberOfOccurrencesInQueue.clear();
            if (null != threadPool) {
                threadPool.shutdownNow();
            }
            if (null != executeDelayPool) {
                executeDelayPool.shutdownNow();
            }
        } catch (RuntimeException e) {
            logger.error("failed to shutdown consumers thread pool ", e);
        }
    }


    @Override
    public void insertToQueue(String vlinkId, long delayInMillis, int priority) {
        try {
            // Catching RuntimeException means callers never see a failure, for example a delayed
            // insert made before initialize.
            MachineWorkThreadPoolRunnable task = new MachineWorkThreadPoolRunnable(vlinkId, priority, this);
            executeOrDelayForLater(delayInMillis, task);
        } catch (RuntimeException e) {
            logger.error("Unexpectedly failed to add server to queue.", e);
        }
    }


    public void executeOrDelayForLater(long delayInMillis, MachineWorkThreadPoolRunnable task) {
        // A zero or negative delay goes straight to the consumer pool.
        boolean isDelayedTask = delayInMillis > 0;
        if (isDelayedTask) {
            // Marks the task so that, when the scheduler fires it, run re-enters here with zero
            // delay instead of running the consumer on a scheduler thread.
            task.setDelayedTask();
            if (logger.isDebugEnabled()) {
                logger.debug("Add machine to queue [delay: {} ms][priority: {}]", delayInMillis, task.getPriority());
            }
            executeDelayPool.schedule(task, delayInMillis, TimeUnit.MILLISECONDS);
        } else {
            printToLogTaskAndQueue(task);
            try {
                // The increment must come before execute, since a consumer thread may start the
                // task and decrement at once. The other order could drive the count to -1 and trip
                // the guard in removeMachineOccuranceFromQueue.
                synchronized (this) {
                    addMachineOccuranceInQueue(task.getVlinkId());
                    getOrCreateThreadPool().execute(task);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Added machine to queue [delay: {} ms][priority: {}]", delayInMillis, task.getPriority());
                }
            } catch (RejectedExecutionException e) {
                // With an unbounded queue, ThreadPoolExecutor rejects only once it is shut down;
                // the increment is undone and the task is dropped.
                removeMachineOccuranceFromQueue(task.getVlinkId());
            }
        }
    }


    @Override
    public boolean isMachineInQueue(String vlinkId) {
        AtomicInteger numberOfAccurancesInQueue = machineIdToNumberOfOccurrencesInQueue.get(vlinkId);
        // Missing entry or zero count both give false.
        return numberOfAccurancesInQueue != null && numberOfAccurancesInQueue.get() > 0;
    }


    /**
     * Called by the task when it starts running and on rejection.
     */
    public void removeMachineOccuranceFromQueue(String vlinkId) {
        AtomicInteger numberOfOccurances = machineIdToNumberOfOccurrencesInQueue.get(vlinkId);
        if (numberOfOccurances != null) {
            int currentNumberOfOccurances = numberOfOccurances.decrementAndGet();
            if (currentNumberOfOccurances < 0) {
                // A decrement from 0 gives -1, which is raised back to 0 and logged.
                numberOfOccurances.incrementAndGet();//reincrement to prevent falling to negative number
                logger.error("Number of occurances cannot be nagative number - reincrementing for {}", vlinkId);
            }
        } else {
            logger.error("Number of occurances cannot be null for {}", vlinkId);
        }
    }


    private void addMachineOccuranceInQueue(String vlinkId) {
        // First insert for an id stores 0 and then increments it to 1; a second waiting insert
        // makes it 2.
        machineIdToNumberOfOccurrencesInQueue.putIfAbsent(vlinkId, new AtomicInteger(0));
        machineIdToNumberOfOccurrencesInQueue.get(vlinkId).incrementAndGet();
    }

    
    private void printToLogTaskAndQueue(MachineWorkThreadPoolRunnable task) {
        // ThreadPoolExecutor.toString reports its run state, pool size, active threads, queued
        // tasks and completed tasks.
        if (logger.isTraceEnabled())
            logger.trace("Adding task {} to queue; thread pool status is {}", task, threadPool);
    }
    
}
