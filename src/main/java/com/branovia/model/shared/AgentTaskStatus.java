/*
 * Overall states of an agent task, each with a query-field name identical to its constant name.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum AgentTaskStatus {
    @EnumValueQueryField(name = "NONE")
    NONE,
    @EnumValueQueryField(name = "IN_PROGRESS")
    IN_PROGRESS,
    @EnumValueQueryField(name = "COMPLETED")
    COMPLETED,
    @EnumValueQueryField(name = "FAILED")
    FAILED;
}
