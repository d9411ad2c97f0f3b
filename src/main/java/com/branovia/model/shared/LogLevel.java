/*
 * Log entry levels, each with a query-field name; the warning level here is WARN, while
 * AgentLogLevel uses WARNING.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum LogLevel {
    @EnumValueQueryField(name = "INFO") INFO, @EnumValueQueryField(name = "WARN") WARN, @EnumValueQueryField(name = "ERROR") ERROR, @EnumValueQueryField(name =
            "AUDIT") AUDIT;

}
