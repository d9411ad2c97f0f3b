/*
 * Identifiers for thirteen client tables, from servers and logs to four rulebase views.
 */
package com.branovia.model.shared;

public enum ClientTable {
    SERVERS_TABLE,
    LIBRARY_TABLE,
    LOGS_TABLE,
    USERS_TABLE,
    HEALTH_TESTS,
    JOBS_MANAGEMENT_TABLE,
    ACTIVITIES_TABLE,
    BACKENDS_TABLE,
    INVENTORY_REPORT_TABLE,
    RULEBASE_TABLE,
    RULEBASE_EDIT_TABLE,
    RULEBASE_ACCOUNT_TABLE,
    RULEBASE_TOOL_TABLE
}
