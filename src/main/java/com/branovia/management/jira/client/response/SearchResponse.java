/*
 * Jackson model of a JIRA search reply: paging counters and the matched issues. The boxed Longs
 * stay null when absent, and extra properties are ignored.
 */
package com.branovia.management.jira.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.branovia.management.jira.client.JiraTicket;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {
    public String expand;

    public Long startAt;

    public Long maxResults;

    public Long total;

    public JiraTicket[] issues;
}
