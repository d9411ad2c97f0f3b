package com.branovia.core.activities.dtos;

import java.util.List;

/**
 * Holds an activity id with the ids of its tasks and task items; every setter returns this, so
 * calls chain, e.g. new ActivityDto().setId(1L).setTaskIds(ids).
 */
public class ActivityDto {
    private Long id;
    private List<Long> taskIds;
    private List<Long> taskItemIds;

    public Long getId() {
        return id;
    }

    public ActivityDto setId(Long id) {
        this.id = id;
        return this;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    /**
     * The given list reference is stored as is, so later changes to it show here.
     */
    public ActivityDto setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
        return this;
    }

    public List<Long> getTaskItemIds() {
        return taskItemIds;
    }

    public ActivityDto setTaskItemIds(List<Long> taskItemIds) {
        this.taskItemIds = taskItemIds;
        return this;
    }
}
