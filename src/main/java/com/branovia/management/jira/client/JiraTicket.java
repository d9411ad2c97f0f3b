/*
 * Jira issue used both as request body and as parsed reply. Named fields map directly, and any
 * other property inside fields, such as custom fields, goes into a map that is written back
 * inline. Fluent setters wrap plain ids and names into the nested IdField and NameField objects.
 * Null values are left out of the JSON.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.branovia.management.jira.client.fields.IdField;
import com.branovia.management.jira.client.fields.NameField;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraTicket {

    @JsonSerialize(using = ToStringSerializer.class)
    public Long id;
    public String self;
    public String key;

    /**
     * Created with the ticket so the setters and transitionTicket can use fields without a null
     * check.
     */
    public Fields fields = new Fields();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields {
        public String summary;

        public IdField issuetype;
        public IdField project;
        public NameField assignee;
        public NameField reporter;
        public IdField priority;
        public String[] labels;
        public String description;
        public JiraStatus status;

        // 'allCustom' holds all properties that are not mapped to the fields above.
        private Map<String, Object> allCustom;

        /**
         * The custom entries are written as sibling properties of the named fields, not under a
         * nested key.
         */
        @JsonAnyGetter
        public Map<String, Object> getAllCustom() {
            return allCustom;
        }

        @JsonIgnore
        public Object getCustom(String key) {
            return allCustom == null ? null : allCustom.get(key);
        }

        /**
         * Receives every unmapped property when reading JSON. A null value removes the key instead
         * of storing null. The previous value is returned.
         */
        @JsonAnySetter
        public Object putCustom(String key, Object value) {
            if (value == null) {
                return allCustom == null ? null : allCustom.remove(key);
            }
            // The map is created lazily, so a ticket without custom entries writes none.
            if (allCustom == null) {
                allCustom = new HashMap<>();
            }
            return allCustom.put(key, value);
        }
    }

    // Setters below are @JsonIgnore-d to avoid duplicate properties in serialization

    @JsonIgnore
    public JiraTicket setSummary(String summary) {
        fields.summary = summary;
        return this;
    }

    @JsonIgnore
    public JiraTicket setDescription(String description) {
        fields.description = description;
        return this;
    }

    @JsonIgnore
    public JiraTicket setLabels(String[] labels) {
        // an empty array is sent as no labels at all
        if (labels != null && labels.length == 0) {
            labels = null;
        }
        fields.labels = labels;
        return this;
    }

    /**
     * Like the other id and name setters, null clears the nested object so NON_NULL leaves it out;
     * otherwise a new wrapper holds the value.
     */
    @JsonIgnore
    public JiraTicket setProject(Long projectId) {
        if (projectId == null) {
            fields.project = null;
        } else {
            fields.project = new IdField();
            fields.project.id = projectId;
        }
        return this;
    }

    @JsonIgnore
    public JiraTicket setIssuetype(Long issuetype) {
        if (issuetype == null) {
            fields.issuetype = null;
        } else {
            fields.issuetype = new IdField();
            fields.issuetype.id = issuetype;
        }
        return this;
    }

    @JsonIgnore
    public JiraTicket setPriority(Long priority) {
        if (priority == null) {
            fields.priority = null;
        } else {
            fields.priority = new IdField();
            fields.priority.id = priority;
        }
        return this;
    }

    @JsonIgnore
    public JiraTicket setAssignee(String assignee) {
        if (assignee == null) {
            fields.assignee = null;
        } else {
            fields.assignee = new NameField();
            fields.assignee.name = assignee;
        }
        return this;
    }

    @JsonIgnore
    public JiraTicket setReporter(String reporter) {
        if (reporter == null) {
            fields.reporter = null;
        } else {
            fields.reporter = new NameField();
            fields.reporter.name = reporter;
        }
        return this;
    }

    @JsonIgnore
    public JiraTicket putCustom(String key, Object value) {
        fields.putCustom(key, value);
        return this;
    }

    /**
     * The cast throws ClassCastException if the stored value is not of resultClass; a missing key
     * returns null.
     */
    @JsonIgnore
    public <T> T getCustom(String key, Class<T> resultClass) {
        return resultClass.cast(fields.getCustom(key));
    }

    @Override
    public String toString() {
        return "JiraTicket [id=" + id +
                ", key=" + key + "]";
    }


    public String getDescription(){
        return fields.description;
    }
}
