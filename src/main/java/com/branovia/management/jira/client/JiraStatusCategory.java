/*
 * Category block nested in a Jira status, mapped as plain fields with unknown properties ignored.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraStatusCategory {

    public String self;
    /**
     * Written to JSON as a string through ToStringSerializer, while read as a number.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Long id;
    public String key;
    public String colorName;
    public String name;

}
