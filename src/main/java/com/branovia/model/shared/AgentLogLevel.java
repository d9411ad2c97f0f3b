/*
 * Six agent log severities, declared in order from TRACE through FATAL.
 */
package com.branovia.model.shared;

public enum AgentLogLevel {
    TRACE, DEBUG, INFO, WARNING, ERROR, FATAL;

}
