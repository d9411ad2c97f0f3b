/*
 * At a chosen time, pushes a status command onto a server's cached state. addStatusJob puts a
 * one-shot ScheduleStatusTask on a single shared daemon Timer. When it is due, the task looks the
 * server up in the cache by the given id and, if a connector is installed, counts the addition in
 * ExecutionStatistics and calls addStatusCommand with the slot time.
 */
package com.branovia.es.async;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.connector.ExecutionStatistics;
import com.branovia.es.sm.BaseVlinkState;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates statuses (as a messages) for each server (based
 * on their statuses schedule)
 */
public class StatusesScheduler {
    /**
     * One daemon thread runs every job in turn, so a slow job delays the others; being a daemon
     * thread, it does not block JVM exit.
     */
    private final Timer statusTimer = new Timer("StatusesScheduler", true);
    private final static StatusesScheduler instance = new StatusesScheduler();
    private static final Logger logger = LoggerFactory.getLogger(StatusesScheduler.class);

    
    static class ScheduleStatusTask extends TimerTask {
        private final static Logger logger = LoggerFactory.getLogger(ScheduleStatusTask.class);

        private final Date timeSlot;
        private String vlinkId;

        public ScheduleStatusTask(final String vlinkId, final Date time) {
            this.vlinkId = vlinkId;
            this.timeSlot = time;
        }
        @Override
        public void run() {
            // A RuntimeException escaping TimerTask.run would end the Timer thread and cancel the
            // Timer, after which schedule throws IllegalStateException; catching it keeps later
            // jobs running.
            try {
                addStatusCommand(vlinkId, timeSlot);
            } catch (RuntimeException e) {
                logger.warn("ScheduleStatusTask:: Exception thrown while processing next status ", e);
            }
        }
    }

    static StatusesScheduler getInstance() {
        return instance;
    }

    /**
     * A time already past runs as soon as possible. Returns true whenever schedule does not throw;
     * a null date throws.
     */
    public static boolean addStatusJob(Date nextStatusTime, String vlinkId ) {
        getInstance().statusTimer.schedule( new ScheduleStatusTask(vlinkId, nextStatusTime), nextStatusTime );
        return true;
    }

    private static void addStatusCommand(final String coreServerId, final Date timeSlot) {
        // The vlinkId from the task is used here as the core-server-id lookup key.
        BaseVlinkState serverState = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(coreServerId);
        // A missing server logs a warning and a server without a connector logs at debug; neither
        // is counted.
        if (serverState != null && serverState.isConnectorInstalledOnServer()) {
            ExecutionStatistics.getInstance().incrementAccumulatedNumberOfStatusSchedulerAdd();
            serverState.addStatusCommand(timeSlot);
        } else {
            if (serverState == null) {
                logger.warn("Tried to fetch BaseVlinkState with cs-id {} but got null", coreServerId);
            } else {
                logger.debug("Didn't add status to machine {} since there is no connector on it", serverState.getVlinkId());
            }
        }
    }

}
