/*
 * Four categories of schedule entry; the service uses them to filter entry lookups by type.
 */
package com.branovia.management.schedulers.utils;

public enum ScheduleEntryType {
    RP_RULE,
    ONE_SHOT,
    MAINTENANCE,
    TASK_SCHEDULER,
}
