/*
 * Agent states, each carrying a query-field name; UNKNOWN is exposed to queries as NONE rather
 * than under its constant name.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum AgentStatus {
    @EnumValueQueryField(name = "NONE")
    UNKNOWN,
    @EnumValueQueryField(name = "ACTIVE")
    ACTIVE,
    @EnumValueQueryField(name = "ALERTED")
    ALERTED,
    @EnumValueQueryField(name = "NON_ACTIVE")
    NON_ACTIVE
}
