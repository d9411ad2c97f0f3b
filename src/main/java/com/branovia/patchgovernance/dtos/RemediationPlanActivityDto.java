/*
 * Describes one activity run on one endpoint: the task with its type and status, the endpoint's
 * name, IPs, group and operating system, who started it, start and end times, exit code and
 * output. The opencsv annotations lay the record out as a CSV row, either by header name or by
 * column index, and each exported field carries both. The column order comes from the position
 * numbers, not from the order the fields are declared in. Every setter except setExecutionCommand
 * returns this for chaining.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.branovia.patchgovernance.ComputerGroupShortDto;
import com.branovia.reports.BooleanToStringConverter;
import com.branovia.reports.CsvReportDateConverter;
import com.branovia.reports.CsvSkipReportColumn;
import com.branovia.vmanage.server.rest.Entity;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;
import com.opencsv.bean.CsvCustomBindByPosition;

import java.util.Collection;

/**
 * Fields without a CSV annotation (id, serverGroups, activityId, executionCommand) are left out of
 * both the by-name and the by-position layouts.
 */
public class RemediationPlanActivityDto extends Entity
{
    private long id;

    /**
     * Positions run from 0 to 13 with no gaps or repeats across the annotated fields: activity
     * name, endpoint name, IPs, group, OS, type, initiating user, plan, status, managed flag,
     * start, end, exit code, output.
     */
    @CsvBindByName(column = "Activity Name")
    @CsvBindByPosition(position = 0)
    private String taskName;

    @CsvBindByName(column = "Endpoint Name")
    @CsvBindByPosition(position = 1)
    private String serverName;

    @CsvBindByName(column = "Endpoint IPs")
    @CsvBindByPosition(position = 2)
    private String ip;

    @CsvBindByName(column = "Remediation Plan")
    @CsvBindByPosition(position = 7)
    private String remediationPlanCreatedById;

    /**
     * Not bound to a CSV column; serverGroupName carries the group as a single string for the CSV
     * row.
     */
    private Collection<ComputerGroupShortDto> serverGroups;

    @CsvBindByName(column = "Endpoint Group")
    @CsvBindByPosition(position = 3)
    @JsonIgnore
    private String serverGroupName;

    @CsvBindByName(column = "Type")
    @CsvBindByPosition(position = 5)
    private String taskType;

    @CsvBindByName(column = "Status")
    @CsvBindByPosition(position = 8)
    private String taskItemStatus;

    /**
     * The converter is attached only to the position binding. The by-name binding on this field
     * has none, so a by-name layout writes the Long with default conversion.
     */
    @CsvBindByName(column = "Start Time (GMT)")
    @CsvCustomBindByPosition(position = 10, converter = CsvReportDateConverter.class)
    private Long startTime;

    @CsvBindByName(column = "End Time (GMT)")
    @CsvCustomBindByPosition(position = 11, converter = CsvReportDateConverter.class)
    private Long endTime;

    /**
     * A boxed Long, so an unset exit code is null rather than 0.
     */
    @CsvBindByName(column = "Exit Code")
    @CsvBindByPosition(position = 12)
    private Long exitCode;

    @CsvBindByName(column = "Output")
    @CsvBindByPosition(position = 13)
    @CsvSkipReportColumn
    private String output;

    /**
     * Primitive like id, so an unset value reads as 0. It is distinct from id and not exported to
     * CSV.
     */
    private long activityId;

    @CsvBindByName(column = "Operating System")
    @CsvBindByPosition(position = 4)
    private String computerOs;

    @CsvBindByName(column = "Initiating User")
    @CsvBindByPosition(position = 6)
    private String startedBy;

    private String executionCommand;

    /**
     * A primitive, so it defaults to false. It is written at position 9 under the header Managed
     * through BooleanToStringConverter.
     */
    @CsvBindByName(column = "Managed")
    @CsvCustomBindByPosition(position = 9, converter = BooleanToStringConverter.class)
    private boolean unmanagedTask;

    public String getStartedBy() {
        return startedBy;
    }

    public RemediationPlanActivityDto setStartedBy(String startedBy) {
        this.startedBy = startedBy;
        return this;
    }

    /**
     * id is a primitive long, so it reads 0 until set and is never null.
     */
    public long getId()
    {
        return id;
    }

    public RemediationPlanActivityDto setId(long id)
    {
        this.id = id;
        return this;
    }

    public String getTaskName()
    {
        return taskName;
    }

    public RemediationPlanActivityDto setTaskName(String taskName)
    {
        this.taskName = taskName;
        return this;
    }

    public String getServerName()
    {
        return serverName;
    }

    public RemediationPlanActivityDto setServerName(String serverName)
    {
        this.serverName = serverName;
        return this;
    }

    public String getRemediationPlanCreatedById()
    {
        return remediationPlanCreatedById;
    }

    public RemediationPlanActivityDto setRemediationPlanCreatedById(String remediationPlanCreatedById)
    {
        this.remediationPlanCreatedById = remediationPlanCreatedById;
        return this;
    }

    public String getTaskType()
    {
        return taskType;
    }

    public RemediationPlanActivityDto setTaskType(String taskType)
    {
        this.taskType = taskType;
        return this;
    }

    public String getTaskItemStatus()
    {
        return taskItemStatus;
    }

    public RemediationPlanActivityDto setTaskItemStatus(String taskItemStatus)
    {
        this.taskItemStatus = taskItemStatus;
        return this;
    }

    public Long getStartTime()
    {
        return startTime;
    }

    public RemediationPlanActivityDto setStartTime(Long startTime)
    {
        this.startTime = startTime;
        return this;
    }

    public Long getEndTime()
    {
        return endTime;
    }

    public RemediationPlanActivityDto setEndTime(Long endTime)
    {
        this.endTime = endTime;
        return this;
    }

    public Long getExitCode()
    {
        return exitCode;
    }

    public RemediationPlanActivityDto setExitCode(Long exitCode)
    {
        this.exitCode = exitCode;
        return this;
    }

    public String getOutput()
    {
        return output;
    }

    public RemediationPlanActivityDto setOutput(String output)
    {
        this.output = output;
        return this;
    }

    public String getServerGroupName()
    {
        return serverGroupName;
    }

    public RemediationPlanActivityDto setServerGroupName(String serverGroupName)
    {
        this.serverGroupName = serverGroupName;
        return this;
    }

    public long getActivityId()
    {
        return activityId;
    }

    public RemediationPlanActivityDto setActivityId(long activityId)
    {
        this.activityId = activityId;
        return this;
    }

    public String getComputerOs()
    {
        return computerOs;
    }

    public RemediationPlanActivityDto setComputerOs(String computerOs)
    {
        this.computerOs = computerOs;
        return this;
    }

    public Collection<ComputerGroupShortDto> getServerGroups()
    {
        return serverGroups;
    }

    /**
     * Stores the passed collection itself; the parameter name differs from the field, but the
     * value goes into serverGroups.
     */
    public RemediationPlanActivityDto setServerGroups(Collection<ComputerGroupShortDto> computerGroups)
    {
        this.serverGroups = computerGroups;
        return this;
    }

    public String getIp()
    {
        return ip;
    }

    public RemediationPlanActivityDto setIp(String ip)
    {
        this.ip = ip;
        return this;
    }

    public String getExecutionCommand() {
        return executionCommand;
    }

    /**
     * Returns void, unlike the other setters, so it cannot appear inside a setter chain and must
     * be called as its own statement.
     */
    public void setExecutionCommand(String executionCommand) {
        this.executionCommand = executionCommand;
    }

    public boolean getUnmanagedTask()
    {
        return unmanagedTask;
    }

    public RemediationPlanActivityDto setUnmanagedTask(boolean unmanagedTask)
    {
        this.unmanagedTask = unmanagedTask;
        return this;
    }
}
