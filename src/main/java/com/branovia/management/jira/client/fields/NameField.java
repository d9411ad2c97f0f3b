package com.branovia.management.jira.client.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wrapper to JIRA field with a single string name property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NameField {
    /**
     * Only the name is bound; other properties of the JIRA object are ignored.
     */
    public String name;

    /**
     * No-argument constructor used by Jackson when reading JSON.
     */
    public NameField() {}

    public NameField(String name) {
        this.name = name;
    }
}
