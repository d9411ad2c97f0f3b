/*
 * Jackson body for a JIRA issue transition: the transition to run, optional assignee and
 * resolution names, and an optional comment. Null members are left out of the JSON by the NON_NULL
 * rule on the outer class and on Fields, and unknown properties are ignored when reading.
 */
package com.branovia.management.jira.client.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.management.jira.client.fields.IdField;
import com.branovia.management.jira.client.fields.NameField;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoTransitionRequest {
    /**
     * Written through IdField, whose long id is serialized as a JSON string, so an id of 31 goes
     * out as "31".
     */
    public IdField transition;

    public Fields fields;

    public Update update;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields {
        public NameField assignee;

        public NameField resolution;
    }

    public static class Update {
        public CommentUpdate[] comment;

        public Update() {
        }

        public Update(CommentUpdate[] comment) {
            this.comment = comment;
        }
    }

    public static class CommentUpdate {
        @JsonProperty
        CommentUpdateBody add;

        public CommentUpdate() {
        }

        public CommentUpdate(CommentUpdateBody add) {
            this.add = add;
        }
    }

    public static class CommentUpdateBody {
        @JsonProperty
        String body;

        public CommentUpdateBody() {
        }

        public CommentUpdateBody(String body) {
            this.body = body;
        }
    }


    /**
     * Replaces any previous update with a one-element comment array, producing
     * {"update":{"comment":[{"add":{"body":comment}}]}}.
     */
    public void setUpdateComment(String comment) {
        this.update = new Update(new CommentUpdate[] { new CommentUpdate(new CommentUpdateBody(comment)) });
    }
}
