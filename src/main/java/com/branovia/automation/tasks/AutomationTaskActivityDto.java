/*
 * Holds one run of an automation task on one server as plain data. It names both the task and the
 * server by id and by display name, and records who started the run, its state, start and end
 * times, exit code and exit status. Every setter returns the same instance, so a caller can fill
 * the object in one chained expression. Nothing here checks that the values agree with each other.
 */
package com.branovia.automation.tasks;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.vmanage.server.rest.Entity;

public class AutomationTaskActivityDto extends Entity {

    private Long id;
    private String taskName;
    /**
     * Held beside taskName with nothing keeping the two in step, so a caller that changes one must
     * change the other; the same holds for serverId and serverName.
     */
    private Long taskId;
    private String serverName;
    private Long serverId;
    private AutomationTaskActivityState state;
    private String startedBy;
    /**
     * Boxed, so an unset time reads as null rather than 0; endTime likewise stays null until a
     * caller sets it.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Set independently of exitStatus, so either one may be null while the other is filled.
     */
    private Long exitCode;
    private AutomationActivityExitStatus exitStatus;

    public Long getId() {
        return id;
    }

    public AutomationTaskActivityDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getTaskName() {
        return taskName;
    }

    public AutomationTaskActivityDto setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public Long getTaskId() {
        return taskId;
    }

    public AutomationTaskActivityDto setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public AutomationTaskActivityDto setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public Long getServerId() {
        return serverId;
    }

    public AutomationTaskActivityDto setServerId(Long serverId) {
        this.serverId = serverId;
        return this;
    }

    public AutomationTaskActivityState getState() {
        return state;
    }

    public AutomationTaskActivityDto setState(AutomationTaskActivityState state) {
        this.state = state;
        return this;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public AutomationTaskActivityDto setStartedBy(String startedBy) {
        this.startedBy = startedBy;
        return this;
    }

    public Long getStartTime() {
        return startTime;
    }

    public AutomationTaskActivityDto setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public Long getEndTime() {
        return endTime;
    }

    public AutomationTaskActivityDto setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }

    public Long getExitCode() {
        return exitCode;
    }

    public AutomationTaskActivityDto setExitCode(Long exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public AutomationTaskActivityDto setExitStatus(AutomationActivityExitStatus exitStatus) {
        this.exitStatus = exitStatus;
        return this;
    }

    public AutomationActivityExitStatus getExitStatus() {
        return exitStatus;
    }
}
