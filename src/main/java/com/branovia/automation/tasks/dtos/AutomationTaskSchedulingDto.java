/*
 * Immutable value naming which automation task to start and when, optionally tied to an agent task
 * item. Every field is final and is set only through the constructors.
 */
package com.branovia.automation.tasks.dtos;

import java.util.Date;

/**
 * Scheduling new task
 */
public class AutomationTaskSchedulingDto {

    private final Long automationTaskId;
    private final Long agentTaskItemId;
    /**
     * The Date is stored by reference with no copy, so later changes to the Date object passed in
     * are visible through getStartTime.
     */
    private final Date startTime;

    /**
     * Delegates with a null agentTaskItemId, so getAgentTaskItemId returns null for tasks
     * scheduled through this form.
     */
    public AutomationTaskSchedulingDto(Long automationTaskId, Date startTime) {
        this(automationTaskId, null, startTime);
    }

    public AutomationTaskSchedulingDto(Long automationTaskId, Long agentTaskItemId, Date startTime) {
        this.automationTaskId = automationTaskId;
        this.agentTaskItemId = agentTaskItemId;
        this.startTime = startTime;
    }

    public Long getAutomationTaskId() {
        return automationTaskId;
    }

    public Long getAgentTaskItemId() {
        return agentTaskItemId;
    }

    public Date getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // Reads each field through its getter; a null agentTaskItemId appears as the text null.
        return "AutomationTaskSchedulingDto(automationTaskId=" + this.getAutomationTaskId() + ", agentTaskItemId=" + this.getAgentTaskItemId() + ", startTime=" + this.getStartTime() + ")";
    }
}
