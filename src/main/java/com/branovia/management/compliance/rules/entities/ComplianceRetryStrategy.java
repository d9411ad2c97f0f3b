package com.branovia.management.compliance.rules.entities;

/**
 * Will determine how compliance schedules would trigger upon failed schedule (communication issues).
 */
public enum ComplianceRetryStrategy {

    /**
     * If there is a communication error while the attempt to schedule a new task, the next schedule time will not be
     * calculated based on the original time frame settings
     *
     */
    NO_RETRY,

    /**
     * If there is a communication error while the attempt to schedule a new task, the next schedule will be calculated
     * based on a
     * configured retry attempts (day/day, 30 min/30 min ... once there is an attempt or we are out of quota the next
     * schedule will be calculated
     * as the original time frame settings.
     *
     */
    MODERATELY,

    /**
     * If there is a communication error while the attempt to schedule a new task, the next schedule will be calculated
     * based on a
     * configured retry attempts, no matter what.
     *
     */
    AGGRESSIVELY
}
