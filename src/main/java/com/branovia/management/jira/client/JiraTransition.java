/*
 * One available workflow transition for an issue; JiraClient matches its name and posts its id to
 * perform it.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraTransition {

    /**
     * Written to JSON as a string through ToStringSerializer.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public long id;
    public String name;
    public JiraStatus to;

    /**
     * Returns the name, so the unsupported-transition error lists transition names.
     */
    @Override
    public String toString() {
        return name;
    }
}
