/*
 * Collects the details of one task activity run on a server: the task and server, its
 * AutomationTaskActivityState, who started it and when, the exit code, the output content and a
 * URL. Getters are listed first and chainable setters after. Each field is set on its own, and
 * nothing is derived or checked.
 */
package com.branovia.automation.tasks.dtos;

public class ReadinessTaskActivityDetailsDto {
    /**
     * The getter and setter for this field keep its uppercase ID spelling, unlike the taskId and
     * serverId accessors.
     */
    private Long taskActivityID;
    private Long taskId;
    private String taskName;
    private Long serverId;
    private String serverName;
    private AutomationTaskActivityState state;
    private String startedBy;
    /**
     * startTime is a Long with no unit fixed in this class, matching the startTime field in
     * AutomationTaskRunDto.
     */
    private Long startTime;
    /**
     * The exit code is a boxed Long here, so it can be null when unset, whereas ExitCodeDto keeps
     * its code as a primitive int.
     */
    private Long exitCode;
    private String content;
    /**
     * A primitive, so it defaults to false; the class does not check content against this flag.
     */
    private boolean fullOutput;
    private String url;

    public Long getTaskActivityID() {
        return taskActivityID;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public AutomationTaskActivityState getState() {
        return state;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getExitCode() {
        return exitCode;
    }

    public String getContent() {
        return content;
    }

    public boolean isFullOutput() {
        return fullOutput;
    }

    public String getUrl() {
        return url;
    }

    public ReadinessTaskActivityDetailsDto setTaskActivityID(final Long taskActivityID) {
        this.taskActivityID = taskActivityID;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setTaskId(final Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setTaskName(final String taskName) {
        this.taskName = taskName;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setServerId(final Long serverId) {
        this.serverId = serverId;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setServerName(final String serverName) {
        this.serverName = serverName;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setState(final AutomationTaskActivityState state) {
        this.state = state;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setStartedBy(final String startedBy) {
        this.startedBy = startedBy;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setStartTime(final Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setExitCode(final Long exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setContent(final String content) {
        this.content = content;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setFullOutput(final boolean fullOutput) {
        this.fullOutput = fullOutput;
        return this;
    }

    public ReadinessTaskActivityDetailsDto setUrl(final String url) {
        this.url = url;
        return this;
    }
}
