package com.branovia.core.activities.dtos;

import lombok.Data;

/**
 * Holds per-state task counts, each defaulting to 0 until set.
 */
@Data
public class ActivityAgentTaskProgressDto {

    private int inProgressTasks;
    private int canceledTasks;
    private int failedTasks;
    private int completedTasks;
    private int unknownTasks;
}
