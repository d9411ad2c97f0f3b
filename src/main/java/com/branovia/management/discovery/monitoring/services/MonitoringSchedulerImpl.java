/*
 * Keeps one monitoring thread per discovery source and maps each concrete source class to the one
 * monitor bean class that handles it. At startup the map is built from the generic type argument
 * of every monitor bean. Later calls look up the monitor class by the source's exact class, fetch
 * a monitor bean and hand it to a new thread bean. Running threads sit in a concurrent map keyed
 * by source name. Remove, deactivate and kill take a thread out of that map before telling it to
 * stop, so the map holds only threads the scheduler still drives.
 */
package com.branovia.management.discovery.monitoring.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MonitoringSchedulerImpl implements MonitoringScheduler {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public static final long DEFAULT_START_DELAY = 10 * 1000L;

    /**
     * Counts killed threads that have not yet left their run loop: each kill increments it and the
     * thread decrements it when it finishes; logKilling reads it to pick a log level.
     */
    private AtomicInteger stuckThreadsCounter = new AtomicInteger();

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private LogService logService;

    /*
     * Map DiscoverySource to class of the monitor that matches the DiscoverySource
     */
    private final Map<Class<? extends DiscoverySource>, Class<? extends DiscoverySourceMonitor>> monitorClassMap = new HashMap<>();

    /*
     * Map unique ID of a discovery source to a thread that performs monitoring on it.
     */
    private final ConcurrentMap<Object, MonitoringThread> threadsMap = new ConcurrentHashMap<>();

    /**
     * Runs once after injection, before any add can use the map. A second monitor bean resolving
     * to the same source type makes put return the earlier class, and the IllegalStateException
     * then fails context startup.
     */
    @PostConstruct
    public void init() {
        Map<String, DiscoverySourceMonitor> beans = applicationContext.getBeansOfType(DiscoverySourceMonitor.class);
        for (DiscoverySourceMonitor monitor : beans.values()) {
            Class<? extends DiscoverySourceMonitor> previous = monitorClassMap
                    .put(resolveMonitorType(monitor), monitor.getClass());
            if (previous != null) {
                throw new IllegalStateException(String.format(
                        "Single monitor is expected for each DS type. Type '%s', monitors: %s, %s",
                        resolveMonitorType(monitor), previous, monitor));
            }
        }
    }

    /**
     * Signals every thread to stop and empties both maps; stopMonitoring only sets a flag, so
     * threads may still be in their current pass or sleep when this returns.
     */
    @PreDestroy
    public void close() {
        for (MonitoringThread monitoringThread : threadsMap.values()) {
            monitoringThread.stopMonitoring();
        }
        threadsMap.clear();
        monitorClassMap.clear();
    }

    /**
     * Returns the first type argument of DiscoverySourceMonitor as implemented directly by the
     * bean's class, else the first type argument of its generic superclass. For FooMonitor
     * implements DiscoverySourceMonitor<FooSource> the loop returns FooSource; for FooMonitor
     * extends Base<FooSource> the superclass branch does.
     */
    private Class<? extends DiscoverySource> resolveMonitorType(DiscoverySourceMonitor<?> monitor) {
        for (Type genericInterface : monitor.getClass().getGenericInterfaces()) {
            if (genericInterface instanceof ParameterizedType && ((ParameterizedType)genericInterface)
                    .getRawType() == DiscoverySourceMonitor.class) {
                return (Class<? extends DiscoverySource>)((ParameterizedType)genericInterface)
                        .getActualTypeArguments()[0];
            }
        }
        final Type genericSuperclass = monitor.getClass().getGenericSuperclass();
        if(genericSuperclass instanceof ParameterizedType)  {
            return (Class<? extends DiscoverySource>)((ParameterizedType)monitor.getClass()
                .getGenericSuperclass())
                .getActualTypeArguments()[0];
        }
        // Reached when neither place carries a type argument, which stops init.
        throw new IllegalStateException("Generic type is missing for " + monitor);
    }

    public void add(DiscoverySource discoverySource) {
        add(discoverySource, DEFAULT_START_DELAY, false);
    }

    /**
     * The thread is built, and its monitor initialised, before the duplicate check; if a thread is
     * already registered under the same name the new one is never started and
     * IllegalArgumentException is thrown. putIfAbsent keeps check and insert atomic across
     * concurrent callers.
     */
    public void add(DiscoverySource discoverySource, long startDelay, boolean startDelayMayBeOverridden) {
        Validate.notNull(discoverySource, "Discovery source is null");
        if (logger.isDebugEnabled()) {
            logger.debug("Add monitor on '{}' ({})", discoverySource.getName(), discoverySource.getType());
        }
        MonitoringThread thread = createMonitoringThread(discoverySource, startDelay, startDelayMayBeOverridden);
        if (threadsMap.putIfAbsent(getUid(thread.getDiscoverySource()), thread) == null) {
            thread.start();
        }
        else {
            throw new IllegalArgumentException("Discovery source is already being monitored");
        }
    }

    /**
     * The old thread only gets its stop flag, so it leaves its loop after its current pass and
     * sleep; the new one is registered at once with the default 10 second delay.
     */
    public void replace(DiscoverySource discoverySource) {
        remove(discoverySource);
        add(discoverySource);
    }

    public void remove(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        if (logger.isDebugEnabled()) {
            logger.debug("Remove monitor on '{}' ({})", discoverySource.getName(), discoverySource.getType());
        }
        MonitoringThread monitorThread = threadsMap.remove(getUid(discoverySource));
        if (monitorThread != null) {
            monitorThread.stopMonitoring();
        }

    }

    /**
     * Unlike remove, this locks the thread's status to DEACTIVATED and counts it as stuck; the
     * count is logged before the increment, so it excludes this thread.
     */
    @Override
    public void kill(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        logKilling(discoverySource);

        MonitoringThread monitorThread = threadsMap.remove(getUid(discoverySource));
        if (monitorThread != null) {
            monitorThread.kill(stuckThreadsCounter);
        }
    }

    /**
     * Picks the audit level from the stuck count against the configured threshold. With a
     * threshold of 8: 5 stuck gives INFO, 6 (at least 6.0) gives WARN, 8 or more gives ERROR; a
     * threshold of 0 always gives ERROR.
     */
    private void logKilling(DiscoverySource discoverySource) {
        int maxAllowedHungedThreads = branoviaProperties.getHangedDiscoveryThreadsThreshold();
        int currentlyHungedThreads = stuckThreadsCounter.get();

        if (logger.isDebugEnabled()) {
            logger.debug("Kill monitor on '{}' ({}) - currently there are {} stuck threads", discoverySource
                    .getName(), discoverySource.getType(), currentlyHungedThreads);
        }

        LogLevel level = LogLevel.INFO;

        if (currentlyHungedThreads >= 0.75 * maxAllowedHungedThreads) {
            level = LogLevel.WARN;
        }

        if (currentlyHungedThreads >= maxAllowedHungedThreads) {
            level = LogLevel.ERROR;
        }

        logService.log(level,
                Messages.message("service_kill_stuck_thread"),
                Messages.message("service_kill_stuck_thread_details", discoverySource.getName()),
                null);
    }

    /**
     * Removes the thread and locks its status to DEACTIVATED; the thread ends after its current
     * pass, and a later activate must create a new one.
     */
    public void deactivate(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        if (logger.isDebugEnabled()) {
            logger.debug("Deactivate monitor on '{}' ({})", discoverySource.getName(), discoverySource.getType());
        }
        MonitoringThread monitorThread = threadsMap.remove(getUid(discoverySource));
        if (monitorThread != null) {
            monitorThread.deactivateMonitoring();
        }
    }

    @Override
    public void activate(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        if (logger.isDebugEnabled()) {
            logger.debug("Activate monitor on '{}' ({})", discoverySource.getName(), discoverySource.getType());
        }
        // The new thread is built first; the remove and put below replace any entry under the same
        // name but do not stop the replaced thread, which the watchdog handles by calling kill
        // before activate.
        MonitoringThread thread = createMonitoringThread(discoverySource, DEFAULT_START_DELAY, false);

        // remove old thread if any
        String key = getUid(thread.getDiscoverySource());
        threadsMap.remove(key);
        threadsMap.put(key, thread);

        // Writes UNKNOWN before start so that beforeRun, which exits at once on a DEACTIVATED
        // status, finds UNKNOWN instead of a status left by an earlier deactivate or kill.
        thread.notifyUnknown();
        thread.start();
    }

    /**
     * Each call gets a new prototype thread; setMonitor must run before setStartDelay, which may
     * read the monitor's override.
     */
    private MonitoringThread createMonitoringThread(DiscoverySource discoverySource,
                                                    long startDelay,
                                                    boolean startDelayMayBeOverridden) {
        DiscoverySourceMonitor monitorInstance = getMonitorInstance(discoverySource);
        return applicationContext.getBean(MonitoringThread.class).setMonitor(monitorInstance).setStartDelay
                (startDelay, startDelayMayBeOverridden);

    }

    /**
     * Looks up by the exact runtime class, so a subclass of a mapped source type is not found and
     * Validate.notNull throws IllegalArgumentException. The source is then set on whatever bean
     * the context returns for that class.
     */
    @Override
    public DiscoverySourceMonitor getMonitorInstance(DiscoverySource discoverySource) {
        Class<? extends DiscoverySourceMonitor> monitorClass = monitorClassMap.get(discoverySource.getClass());
        Validate.notNull(monitorClass, "Unsupported discovery source type: " + discoverySource);
        DiscoverySourceMonitor monitor = applicationContext.getBean(monitorClass);
        monitor.setDiscoverySource(discoverySource);
        return monitor;
    }

    /**
     * Names are the map keys, so two sources with the same name share one entry: adding the second
     * throws, and removing either stops the same thread.
     */
    private String getUid(DiscoverySource discoverySource) {
        return discoverySource.getName();
    }

}
