package com.branovia.vmanage.server.events;

import com.branovia.model.LogEntry;

/**
 * Published after a log entry has been stored; carries the stored entry.
 */
public class LogCreatedEvent extends BaseServerEvent {
    private static final long serialVersionUID = 1L;
    private final LogEntry logEntry;

    public LogCreatedEvent(Object source, LogEntry logEntry) {
        super(source);
        this.logEntry = logEntry;
    }

    public LogEntry getLogEntry() {
        return logEntry;
    }
}
