/*
 * Holds the input for running one task: its id, query text, start time and timezone, plus a flag
 * marking the task as unmanaged. The setters for the task fields return this for chaining, but
 * setUnmanagedTask returns void, so it cannot be part of a chain.
 */
package com.branovia.automation.tasks.dtos;

public class AutomationTaskRunDto {

    private Long taskId;
    private String query;
    private String subQuery;
    /**
     * startTime is a Long with no unit fixed here, and the class does no conversion using
     * timezone; both values are only stored.
     */
    private Long startTime;
    private String timezone;
    /**
     * A primitive boolean, so an unset flag reads as false rather than null.
     */
    private boolean unmanagedTask;

    public boolean isUnmanagedTask() {
        return unmanagedTask;
    }

    public void setUnmanagedTask(boolean unmanagedTask) {
        this.unmanagedTask = unmanagedTask;
    }

    public Long getTaskId() {
        return taskId;
    }

    public AutomationTaskRunDto setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public AutomationTaskRunDto setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public AutomationTaskRunDto setSubQuery(String subQuery) {
        this.subQuery = subQuery;
        return this;
    }

    public Long getStartTime() {
        return startTime;
    }

    public AutomationTaskRunDto setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public AutomationTaskRunDto setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }
}
