package com.branovia.management.discovery.monitoring.entities;

import com.branovia.model.DiscoverySource;

import java.util.function.Consumer;

// monitor of a single discovery source
public interface DiscoverySourceMonitor <T extends DiscoverySource>
{
    /**
     * T ties each monitor to one DiscoverySource subtype, so setDiscoverySource accepts only
     * sources of that subtype.
     */
    T getDiscoverySource();
    void setDiscoverySource(T source);

    void init(Runnable doMonitorAsync);
    void startMonitor();
    void doMonitor();
    void close();

    long getSleepTimeForSuccess();
    long getSleepTimeForError();

    // allows customizing of error handling during monitoring
    default void setErrorHandler(Consumer<Exception> exceptionConsumer) {}

    // allows to override the start delay, value that is returned is used for delay, negative value signifies no override
    default long getStartDelayOverride() { return -1; }
}
