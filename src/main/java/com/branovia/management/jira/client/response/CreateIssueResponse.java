/*
 * Jackson model of the reply to issue creation: numeric id, issue key and self link. Unknown reply
 * properties are ignored, and id is written back as a JSON string.
 */
package com.branovia.management.jira.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateIssueResponse {
    @JsonSerialize(using = ToStringSerializer.class)
    public long id;
    public String key;
    public String self;
}
