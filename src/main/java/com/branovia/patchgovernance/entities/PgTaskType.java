/*
 * Declares ten fixed task-type constants as an enum with no fields or methods.
 */
package com.branovia.patchgovernance.entities;

public enum PgTaskType {

    PRE_PATCH,
    POST_PATCH,
    PATCH,
    SYSTEM,
    USER,
    AGENTS,
    HEALTH_SCRIPTS,
    ORCHESTRATION,
    USER_SCHEDULED,
    TASKS_SCHEDULER
}
