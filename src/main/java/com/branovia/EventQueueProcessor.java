/*
 * Drains a blocking queue of Spring application events and hands them to subclass hooks, either
 * one at a time with bounded retries or in batches. Producers call addEvent, and a consumer calls
 * processEventQueue, which loops until the queue is empty and picks the path by isBulkProcessing
 * on each pass. Single-event failures are counted per event in a map that initialize creates
 * lazily. Bulk failures are only logged and reported through onEventProcessingFailure.
 */
package com.branovia;

import com.branovia.model.shared.exceptions.PermissionException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public abstract class EventQueueProcessor<T extends ApplicationEvent> {
    /**
     * Failures tolerated per event: with 3, a repeatedly failing event is attempted four times
     * (the first try plus three re-queues) before it is given up.
     */
    private static final int NUM_RETRIES = 3;

    private final Logger logger;
    private final BlockingQueue<T> eventQueue;
    /**
     * A map from Event to number of retries hitherto
     */
    private Map<T, Integer> eventRetryCounter;
    private boolean initialized;


    /**
     * Single-mode hook. A PermissionException thrown here is never retried, while any other
     * exception counts toward the retry limit.
     */
    protected void processEvent(T event) throws PermissionException {
    }

    protected void processEvents(Collection<T> events) {
    }

    protected void onEventProcessingFailure() { }

    protected abstract boolean isBulkProcessing();

    public EventQueueProcessor() {
        logger = LoggerFactory.getLogger(getClass());
        eventQueue = new LinkedBlockingQueue<>();
        initialized = false;
    }

    public void processEventQueue() {
        // In bulk mode initialize never sets the flag, so it runs again on every call and leaves
        // the retry map null; only the single path reads that map.
        if (!initialized) {
            initialize();
        }

        // Loops until a pass finds the queue empty, so events re-queued by retries during this
        // call are handled before it returns.
        while (!eventQueue.isEmpty()) {
            if (isBulkProcessing()) {
                processAvailableEvents();
            } else {
                processSingleEvent();
            }
        }
    }

    private void initialize() {
        if (!isBulkProcessing()) {
            eventRetryCounter = new HashMap<>();
            initialized = true;
        }
    }

    protected void processAvailableEvents() {
        try {
            Collection<T> events = takeAvailableEvents();

            if (!events.isEmpty()) {
                logger.debug("Processing all available events");
            }

            // Called even with an empty batch; the check above only suppresses the log line.
            processEvents(events);
        } catch (Exception e) {
            logger.error("Error processing events in bulk", e);
            onEventProcessingFailure();
        }
    }

    private Collection<T> takeAvailableEvents() {
        Collection<T> events = new LinkedList<>();

        try {
            T event;
            // Polls with a 1 ms timeout until one poll comes back empty, so the batch holds
            // everything already queued plus anything arriving within that window. An interrupt
            // ends collection and returns what was gathered so far.
            while ((event = eventQueue.poll(1, TimeUnit.MILLISECONDS)) != null) {
                events.add(event);
            }
        } catch (InterruptedException e) {
            logger.warn("Event polling interrupted");
        }

        return events;
    }

    protected void processSingleEvent() {
        // Declared outside the try so the catch can hand the failed event to the retry logic; it
        // stays null if take itself is interrupted.
        T event = null;

        try {
            event = eventQueue.take();
            if (logger.isDebugEnabled()) {
                logger.debug("Processing event: " + event);
            }
            processEvent(event);
        } catch (Exception e) {
            boolean allowedToRetry = allowedToRetry(e, event);

            logger.error("Event processing failed, allowedToRetry = {}", allowedToRetry, e);

            if (allowedToRetry) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Re-adding the failed event to queue: {}", event);
                }
                // Re-queues at the tail behind other waiting events. The return skips the counter
                // removal below, so the failure count carries over to the next attempt.
                addEvent(event);
                return;
            } else {
                onEventProcessingFailure();
            }
        }

        /* Remove retries count if the event was processed successfully or may not be retried any more. */
        eventRetryCounter.remove(event);
    }

    /**
     * will increment the retry count and return true if the given exception is not instance of PermissionException && retry count <= NUM_RETRIES
     */
    private boolean allowedToRetry(Exception e, T event) {
        // Short-circuits on PermissionException, so those failures neither retry nor bump the
        // count. Otherwise compute stores 1 on a first failure or adds one, and a retry is allowed
        // while the new count is 3 or less. The map is keyed by the event object, so its equals
        // and hashCode decide which failures share a count.
        return !((e instanceof PermissionException) || eventRetryCounter.compute(event, (k, v) -> v == null ? 1 : v.intValue() + 1) > NUM_RETRIES);
    }

    public void addEvent(T event) {
        try {
            // LinkedBlockingQueue created with no capacity does not block here for space; any
            // failure is logged and not rethrown to the caller.
            eventQueue.put(event);
        } catch (Exception e) {
            logger.error("Putting event failed: " + event.getClass().getName(), e);
        }
    }
}
