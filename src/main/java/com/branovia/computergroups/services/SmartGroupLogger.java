/*
 * Declares a sink for smart-group lifecycle records: endpoint assignment and removal, creation,
 * update and deletion, plus failed creation or sync, each keyed by a SavedFilter.
 */
package com.branovia.computergroups.services;

import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;

public interface SmartGroupLogger {
    void logEndpointAssigned(SavedFilter sg, EndpointServer es);
    void logEndpointRemoved(SavedFilter sg, EndpointServer es);
    void logCreated(SavedFilter sg);
    void logUpdated(SavedFilter sg);
    void logDeleted(SavedFilter sg);
    /**
     * Failures carry their cause as a plain message string, not an exception.
     */
    void logCreationFailed(SavedFilter sg, String causeMessage);
    void logSyncFailed(SavedFilter sg, String causeMessage);
}
