/*
 * Reachability and credential states for an endpoint server, each with a query-field name equal to
 * its constant name, including the UNACCESSIBLE spelling.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum EndpointServerStatus {

    @EnumValueQueryField(name = "UNKNOWN")
    UNKNOWN,
    @EnumValueQueryField(name = "OK")
    OK,
    @EnumValueQueryField(name = "UNACCESSIBLE")
    UNACCESSIBLE,
    @EnumValueQueryField(name = "INVALID_CREDENTIALS")
    INVALID_CREDENTIALS,
    @EnumValueQueryField(name = "BLOCKED_BY_QUESTION")
    BLOCKED_BY_QUESTION,
}
