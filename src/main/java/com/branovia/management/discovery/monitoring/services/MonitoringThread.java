/*
 * Runs the monitoring loop for one discovery source on its own thread and keeps the source's
 * connection status, error message and last-monitored time in step with what the monitor reports.
 * The scheduler fetches a new instance, calls setMonitor and setStartDelay, then start. run
 * switches to the system user, checks for DEACTIVATED, waits the start delay and repeats passes
 * until the stopped flag is set. Each pass runs startMonitor or doMonitor by current status,
 * records OK, RUNNING_WITH_ERRORS or ERROR, and sleeps for the time the monitor gives for that
 * outcome. Status writes from the loop, the monitor's error callback and the scheduler share one
 * lock.
 */
package com.branovia.management.discovery.monitoring.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.exceptions.RunningWithErrorsException;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every getBean call a new, unstarted thread; a Thread can be started only
 * once, so restarting a source needs a new bean.
 */
@Component
@Scope("prototype")
public class MonitoringThread extends Thread {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Lazy
    private DiscoverySourceService discoverySourceService;

    @Autowired
    private LogService logService;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private TimeService timeService;
    private DiscoverySourceMonitor monitor;

    /**
     * Set when the last status write failed; it forces the next write even if status and message
     * look unchanged.
     */
    private boolean wasErrorOnPersist;
    /**
     * Milliseconds to wait before the first pass; no wait when zero or negative.
     */
    private long startDelay;
    private final AtomicBoolean stopped = new AtomicBoolean(true); // initial status is 'stopped'
    private boolean connectionStatusLocked = false; // set when monitoring is disabled manually by deactivating
    /**
     * Pause between passes; starts at 500 ms and is replaced by the monitor's success or error
     * sleep time on each status notification.
     */
    private long sleepTimeMillis = TimeUnit.MILLISECONDS.toMillis(500);
    /**
     * The scheduler's stuck-thread counter, set only by kill; afterRun decrements it, so a killed
     * thread counts until it leaves the loop.
     */
    private AtomicInteger counter;

    // used to access thread-dependent data needed to decide for monitor state change
    private final Object stateChangeAccessMonitor = new Object();
    /**
     * Reset at the start of each pass and set by the callback, so a pass in which the monitor
     * reported an error does not end by writing OK over that ERROR.
     */
    private final AtomicBoolean errorReportedByCallback = new AtomicBoolean(false);

    /**
     * Given to the monitor as its error handler and may run on another thread; notifyError takes
     * the state lock.
     */
    private final Consumer<Exception> acceptExceptionsFromOtherThreads = e -> {
        logger.error("monitor '" + getDescription() + "' is failed", e);
        errorReportedByCallback.set(true);
        notifyError(e.getLocalizedMessage());
    };

    /**
     * The error handler is set before init, so errors raised during init already reach the
     * callback; init also receives updateLastMonitored. The thread name becomes type-name, e.g.
     * type X and name lab give X-lab.
     */
    public MonitoringThread setMonitor(DiscoverySourceMonitor monitor) {
        Validate.notNull(monitor, "Monitor is null");
        Validate.notNull(monitor.getDiscoverySource(), "Monitor discovery source is null");

        if (logger.isDebugEnabled()) {
            logger.debug("monitoring init started on " + getDescription(monitor));
        }

        monitor.setErrorHandler(acceptExceptionsFromOtherThreads);
        monitor.init(this::updateLastMonitored);
        this.monitor = monitor;

        setName(monitor.getDiscoverySource().getType() + "-" + monitor.getDiscoverySource().getName());

        if (logger.isDebugEnabled()) {
            logger.debug("monitoring init done on " + getDescription());
        }

        return this;
    }

    public DiscoverySource getDiscoverySource() {
        return monitor.getDiscoverySource();
    }

    /**
     * Needs setMonitor first. With override allowed, a negative override keeps the given delay and
     * any other value replaces it: given 10000, override -1 keeps 10000 and override 0 means no
     * wait.
     */
    public MonitoringThread setStartDelay(long startDelay, boolean startDelayMayBeOverridden) {
        if (startDelayMayBeOverridden) {
            long startDelayOverride = monitor.getStartDelayOverride();
            this.startDelay = (startDelayOverride < 0) ? startDelay : startDelayOverride;
        }
        else {
            this.startDelay = startDelay;
        }
        return this;
    }

    @Override
    public void run() {
        asyncContext.runAsSystemUser(this::runSecured);
    }

    /**
     * The stopped flag is checked only between passes, so stopMonitoring takes effect after the
     * current pass and sleep.
     */
    private void runSecured() {
        beforeRun();

        while (!stopped.get()) {
            try {
                decideOnMonitorPolicy();
            }
            catch (RunningWithErrorsException ex) {
                logger.error("monitor '" + getDescription() + "' is running with errors ", ex);
                notifyRunningWithErrors(ex.getLocalizedMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("Retry in {} ms...", sleepTimeMillis);
                }
            }
            catch (Exception ex) {
                logger.error("monitor '" + getDescription() + "' is failed", ex);
                notifyError(ex.getLocalizedMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("Retry in {} ms...", sleepTimeMillis);
                }
            }

            // Runs after success and failure alike, so the last-monitored time advances as long as
            // passes complete; a failed write is only logged.
            try {
                updateLastMonitored();
            }
            catch (RuntimeException ex) {
                logger.error("Failed to update last monitored time of '" + getDescription() + "'", ex);
            }

            sleepQuiet(sleepTimeMillis);
        }

        // Reached only when the loop exits; it closes the monitor and releases the stuck-thread
        // count.
        afterRun();
    }

    private void updateLastMonitored() {
        discoverySourceService.updateLastMonitored(getDiscoverySource().getId(), timeService.readCurrentDate());
    }

    /**
     * UNKNOWN and ERROR go through startMonitor to set up monitoring again, OK and
     * RUNNING_WITH_ERRORS through doMonitor; any other status throws from the default branch.
     */
    private void decideOnMonitorPolicy() {
        errorReportedByCallback.set(false);

        final ConnectionStatus connectionStatus = getDiscoverySource().getConnectionStatus();

        switch (connectionStatus) {
            case UNKNOWN:
            case ERROR:
                // no previous status, or last attempt ended with error - re-init first
                startMonitor();
                break;
            case OK:
            case RUNNING_WITH_ERRORS:
                doMonitor();
                break;
            default:
                throw new IllegalStateException("Unexpected connection status: " + getDiscoverySource()
                        .getConnectionStatus());
        }
        if (!errorReportedByCallback.get()) {
            notifyOKIfNotStopped(); // no error was reported, all was fine.
        }
    }

    private void doMonitor() {
        if (logger.isDebugEnabled()) {
            logger.debug("monitor started");
        }
        monitor.doMonitor();
        if (logger.isDebugEnabled()) {
            logger.debug("monitor done");
        }
    }

    private void startMonitor() {
        if (logger.isInfoEnabled()) {
            logger.info("Running first monitor...");
        }
        monitor.startMonitor();
        if (logger.isInfoEnabled()) {
            logger.info("First monitoring done");
        }
    }

    private void beforeRun() {
        if (logger.isInfoEnabled()) {
            logger.info("Begin monitoring of " + getDescription());
        }

        if (getDiscoverySource().getConnectionStatus().equals(ConnectionStatus.DEACTIVATED)) {
            // in this case, if someone calls 'start' on the thread, it simply won't run. this can be used to
            // create the monitor for the source without starting it
            stopped.set(true);
            // and prevent the current status to be changed later on
            connectionStatusLocked = true;
        }
        else {
            notifyUnknown(); // set the current status to unknown
            stopped.set(false); // start monitoring
            // The delay is waited after UNKNOWN is written, so the source shows UNKNOWN during it.
            sleepQuiet(startDelay);
        }

    }

    private void afterRun() {
        monitor.close();
        // Non-null only for a thread that was killed.
        if (counter != null) {
            counter.decrementAndGet();
        }
        if (logger.isInfoEnabled()) {
            logger.info("Monitoring stopped on " + getDescription());
        }
    }

    private String getDescription() {
        return getDescription(monitor);
    }

    private String getDescription(DiscoverySourceMonitor<?> monitor) {
        return monitor.getDiscoverySource().getObjectDescription();
    }

    /**
     * Public so activate can reset the status before start; it also records the current time as
     * last monitored.
     */
    public void notifyUnknown() {
        synchronized (stateChangeAccessMonitor) {
            sleepTimeMillis = monitor.getSleepTimeForSuccess();
            updateConnectionStatus(ConnectionStatus.UNKNOWN, null, null);
            discoverySourceService.updateLastMonitored(getDiscoverySource().getId(), timeService.readCurrentDate());
        }
    }

    /**
     * stopped is checked under the lock, so no OK follows a deactivation. The three-argument form
     * passes a null error message, clearing any earlier one, and the message is logged whenever OK
     * is actually written, including the first OK after UNKNOWN.
     */
    private void notifyOKIfNotStopped() {
        synchronized (stateChangeAccessMonitor) {
            sleepTimeMillis = monitor.getSleepTimeForSuccess();

            String message = "Connection to discovery source '" + monitor.getDiscoverySource()
                    .getName() + "' was reestablished";

            if (!stopped.get()) {
                updateConnectionStatus(ConnectionStatus.OK, message, "");
            }
        }
    }

    /**
     * The error sleep time is set first so the details quote it in whole seconds, truncated:
     * 120000 ms reads 120, 1500 ms reads 1.
     */
    private void notifyError(String errorMsg) {
        synchronized (stateChangeAccessMonitor) {
            sleepTimeMillis = monitor.getSleepTimeForError();

            String message = "Connection to discovery source '" + monitor.getDiscoverySource()
                    .getName() + "' was lost";

            String details = "Trying to reconnect in " + TimeUnit.MILLISECONDS.toSeconds(sleepTimeMillis) + " " +
                    "seconds";

            updateConnectionStatus(ConnectionStatus.ERROR, message, details, errorMsg);
        }
    }

    /**
     * Stores the exception text as the error message with no audit entry, keeping the success
     * sleep time.
     */
    private void notifyRunningWithErrors(String errorMsg) {
        synchronized (stateChangeAccessMonitor) {
            sleepTimeMillis = monitor.getSleepTimeForSuccess();

            updateConnectionStatus(ConnectionStatus.RUNNING_WITH_ERRORS, errorMsg);
        }
    }
    /**
     * Runs after connectionStatusLocked is set; DEACTIVATED is the one status the lock lets
     * through.
     */
    private void notifyDeactivated() {
        synchronized(stateChangeAccessMonitor) {
            updateConnectionStatus(ConnectionStatus.DEACTIVATED,
                    "Discovery Source " + getDiscoverySource().getName() + " was deactivated", null);
        }
    }

    private void updateConnectionStatus(ConnectionStatus status, String message, String details) {
        updateConnectionStatus(status, message, details, null);
    }

    private void updateConnectionStatus(ConnectionStatus status, String errorMsg) {
        updateConnectionStatus(status, null, null, errorMsg);
    }

    /**
     * Unless the status is locked, status and error message are both written whenever either one differs.
     */
    private void updateConnectionStatus(ConnectionStatus status, String message, String details , String errorMsg) {
        // we keep the status in the thread (rather than reading it always from the persistence)
        // to prevent overhead, but since the persistence might be changed externally, then before updating
        // the status we take into consideration the possibility that the current status differs from
        // what is expected
        if (isUpdateStatusValid(status) && (isUpdateStatusRelevant(status) || isUpdateErrorMsgRelevant(errorMsg))) {
            // Status is written before the error message and one refresh event follows both; if a
            // write throws, event and log are skipped and wasErrorOnPersist forces the next call
            // to write. With status OK stored, OK requested and both messages null, nothing is
            // written or logged.
            try {
                updateStatusIfChanged(status);
                updateErrorMsgIfChanged(errorMsg);
                modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);

                if (message != null) {
                    logService.log(LogLevel.INFO, message, details, null);
                }

                wasErrorOnPersist = false;
            }
            catch (RuntimeException ex) {
                /**
                 * In case of error at persisting the status, we don't take any retry or recovery action.
                 * We simply set wasErrorOnPersist to true, so that the next status update - whenever
                 * this is - is persisted again.
                 */
                logger.error(String.format("Failed to update discovery source '%s' with connection status '%s'",
                        getDiscoverySource().getName(),
                        status), ex);
                wasErrorOnPersist = true;
            }
        }
    }

    /**
     * Writes unconditionally, in memory then in persistence; the caller decides whether a write is
     * due.
     */
    private void updateErrorMsgIfChanged(String errorMsg) {
        getDiscoverySource().setErrorMsg(errorMsg);
        discoverySourceService.updateErrorMsg(getDiscoverySource().getId(), errorMsg);
    }

    private void updateStatusIfChanged(ConnectionStatus status) {
        getDiscoverySource().setConnectionStatus(status);
        discoverySourceService.updateStatus(getDiscoverySource().getId(), status);
    }

    /**
     * Objects.equals treats null against null as unchanged.
     */
    private boolean isUpdateErrorMsgRelevant(String errorMsg) {
        return !Objects.equals(getDiscoverySource().getErrorMsg(), errorMsg);
    }

    /**
     * Evaluates as (valid and last write failed) or status differs.
     */
    private boolean isUpdateStatusRelevant(ConnectionStatus status) {
        // A status that differs is always relevant; updateConnectionStatus skips any status but
        // DEACTIVATED while the lock is set.
        return (isUpdateStatusValid(status) && wasErrorOnPersist ||
                (getDiscoverySource().getConnectionStatus() != status));
    }

    /**
     * True whenever unlocked; once locked only DEACTIVATED passes.
     */
    private boolean isUpdateStatusValid(ConnectionStatus status) {
        return !connectionStatusLocked || ConnectionStatus.DEACTIVATED.equals(status);
    }

    /**
     * An interrupt only ends the sleep early; the interrupt flag is cleared by the exception and
     * the loop goes on until stopped is set.
     */
    private void sleepQuiet(long millis) {
        if (millis > 0) {
            try {
                sleep(millis);
            }
            catch (InterruptedException e) {
                // ignore the interrupted exception
            }
        }
    }

    /**
     * Neither interrupts the thread nor waits for it.
     */
    public void stopMonitoring() {
        stopped.set(true);
        if (logger.isDebugEnabled()) {
            logger.debug("Stopped monitoring");
        }
    }

    /**
     * Increments before stopping, so the count includes this thread until afterRun; a thread that
     * never leaves its current pass stays counted.
     */
    public void kill(AtomicInteger counter) {
        counter.incrementAndGet();
        this.counter = counter;
        deactivateMonitoring();
    }

    /**
     * Order matters: stopped first so notifyOKIfNotStopped writes nothing more, then the lock,
     * then DEACTIVATED, which the lock still admits.
     */
    public void deactivateMonitoring() {
        stopMonitoring();
        connectionStatusLocked = true;
        notifyDeactivated();
    }

    /**
     * Refuses to start before setMonitor, since run and every notification use the monitor.
     */
    @Override
    public synchronized void start() {
        if (monitor == null) {
            throw new IllegalStateException("Monitor is expected");
        }
        super.start();
    }
}
