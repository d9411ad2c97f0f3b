package com.branovia.management.jira.client.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * Wrapper to JIRA field with a single numeric ID property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdField {
    /**
     * Serialized as a JSON string rather than a number, e.g. 10001 is written as "10001".
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public long id;

    /**
     * No-argument constructor used by Jackson when reading JSON.
     */
    public IdField() {}

    public IdField(long id) {
        this.id = id;
    }
}
