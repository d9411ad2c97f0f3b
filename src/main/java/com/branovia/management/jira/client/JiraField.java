/*
 * Jira field description read from the field list; getFields uses only name and id, and unknown
 * JSON properties are ignored.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraField {
    public String id;
    public String name;
    public Boolean custom;
    public Boolean orderable;
    public Boolean navigable;
    public Boolean searchable;
}
