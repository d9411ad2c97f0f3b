/*
 * Carries one agent task's details, progress counts and item list; Lombok's @Data supplies the
 * getters, setters, equals, hashCode and toString for every field below.
 */
package com.branovia.core.activities.dtos;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ActivityAgentTaskDto {

    /**
     * Primitive fields such as this one default to 0 or false when never set.
     */
    private long id;
    private String actionName;
    private ActivityAgentTaskProgressDto agentTaskProgress;
    private String serversDetails;
    private String serversNamesDetails;
    private int numberOfServers;
	private boolean allOthersWereDeleted;
    private String initiatedBy;
    private Date createDate;
    private Date endDate;
    private List<AgentTaskItemDto> agentTaskItems;
}
