/*
 * Hands out one SLF4J logger for event logging, named by EVENT_LOG instead of by class.
 */
package com.branovia.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogger {

    public static final String EVENT_LOG = "branovia-event-logging";

    private static Logger logger = LoggerFactory.getLogger(EVENT_LOG);

    public static Logger get() {
        return logger;
    }
}
