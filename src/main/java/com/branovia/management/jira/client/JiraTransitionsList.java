/*
 * Reply from an issue's transitions endpoint; JiraClient searches transitions for a name match.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraTransitionsList {

    public String expand;
    public JiraTransition[] transitions;
}
