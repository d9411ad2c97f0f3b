/*
 * Plain event object, not a Spring ApplicationEvent, that reports the end of a task run: the task
 * id and name, a success flag, an agent task item id and the run output.
 */
package com.branovia.event;

public class TaskRunEndEvent {

    private Long taskId;
    private String taskName;
    /**
     * This field is primitive, so it reads false until setSuccess is called, while the other
     * fields read null until set.
     */
    private boolean success;
    private Long agentTaskItemId;
    private String output;

    public TaskRunEndEvent setTaskId(final Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public TaskRunEndEvent setTaskName(final String taskName) {
        this.taskName = taskName;
        return this;
    }

    public TaskRunEndEvent setSuccess(final boolean success) {
        this.success = success;
        return this;
    }

    public TaskRunEndEvent setAgentTaskItemId(final Long agentTaskItemId) {
        this.agentTaskItemId = agentTaskItemId;
        return this;
    }

    public TaskRunEndEvent setOutput(final String output) {
        this.output = output;
        return this;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isSuccess() {
        return success;
    }

    public Long getAgentTaskItemId() {
        return agentTaskItemId;
    }

    public String getOutput() {
        return output;
    }
}
