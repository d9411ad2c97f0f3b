/*
 * Jira status as embedded in tickets and transitions; JiraClient compares its name with the
 * configured status names.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraStatus {

    public String self;
    public String description;
    public String name;
    public String iconurl;

    /**
     * Written out as a JSON string by ToStringSerializer.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Long id;

    public JiraStatusCategory statusCategory;

    public JiraStatus() {}

    /**
     * Builds a status holding only a name; the other fields stay null and are left out of JSON.
     */
    public JiraStatus(String name) {
        this.name = name;
    }

    /**
     * Returns only the name, so logs and joined lists show the status name.
     */
    @Override
    public String toString() {
        return name;
    }
}
