/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these fields; the
 * two booleans start false.
 */
package com.branovia.automation.tasks.dtos;

import lombok.Data;

import java.util.List;

@Data
public class AutomationOrderedTasksRunDto {
    private Long taskId;
    private List<Long> orderedByPriorityTaskIds;
    private String query;
    private String subQuery;
    private Long startTime;
    private String timezone;
    private boolean skipFailures;
    private boolean unmanagedTask;
}
