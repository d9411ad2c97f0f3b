/*
 * Stores one execution of an automation task: the task itself (required), an optional agent task
 * item and schedule entry, the exit code and status, the captured output and two flags. The name,
 * content, size and timeout it hands out are read through the task and its script at call time.
 * They therefore reflect the task's current state, not a snapshot taken at execution. Every setter
 * returns this for chaining.
 */
package com.branovia.automation.tasks.entities;

import com.google.common.base.Strings;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.BaseEntity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AUTOMATION_TASK_ACTIVITY")
@SequenceGenerator(name = "AUTOMATION_TASK_ACTIVITY_SEQ", allocationSize = 500)
public class AutomationTaskActivity extends BaseEntity {

	@Id
	@GeneratedValue(generator = "AUTOMATION_TASK_ACTIVITY_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@OneToOne
	@JoinColumn(name="TASK_ID", nullable = false)
	private AutomationTask task;

	@OneToOne
	@JoinColumn(name="AGENT_TASK_ITEM_ID")
	private AgentTaskItem agentTaskItem;

	/**
	 * Starts at -1, the same value setExitCode stores when given null.
	 */
	@Column(name="EXIT_CODE")
	private Long exitCode = -1L;

	@Column(name="EXIT_STATUS")
	@Enumerated(EnumType.STRING)
	private AutomationActivityExitStatus exitStatus;

	@Column(name="OUTPUT", columnDefinition = "text")
	private String output;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="SCHEDULE_ENTRY_ID")
	private ScheduleEntry scheduleEntry;
	
	@Column(name="OUTPUT_PROCESSED")
	private Boolean outputProcessed = Boolean.FALSE;

    /**
     * A primitive field initialised from Boolean.FALSE through auto-unboxing, so it starts false.
     */
    @Column(name="UNMANAGED_TASK")
	private boolean unmanagedTask = Boolean.FALSE;

	public boolean getUnmanagedTask() {
		return unmanagedTask;
	}

	public AutomationTaskActivity setUnmanagedTask(final boolean unmanagedTask) {
		this.unmanagedTask = unmanagedTask;
		return this;
	}

	public Long getId() {
        return id;
    }

    public AutomationTaskActivity setId(Long id) {
        this.id = id;
        return this;
    }

	public AutomationTask getTask() {
		return task;
	}

	public AutomationTaskActivity setTask(AutomationTask task) {
		this.task = task;
		return this;
	}

	public AgentTaskItem getAgentTaskItem() {
		return agentTaskItem;
	}

	public AutomationTaskActivity setAgentTaskItem(AgentTaskItem agentTaskItem) {
		this.agentTaskItem = agentTaskItem;
		return this;
	}

	public Long getExitCode() {
		return exitCode;
	}

	public AutomationTaskActivity setExitCode(Long exitCode) {
		// The ternary's type is long, so a null exitCode takes the -1 branch before any unboxing
		// happens, and the result is boxed back to Long.
		this.exitCode = exitCode == null ? -1 : exitCode;
		return this;
	}

	public String getOutput() {
		return output;
	}

	public AutomationTaskActivity setOutput(String output) {
		this.output = output;
		return this;
	}

	public String getName(boolean isUnixSystem) {
		// Uses the task's own execution name when it has a non-empty execution command, and the
		// script's otherwise. The task must be set, and in the second case the script must be set
		// too.
		return !Strings.isNullOrEmpty(getTask().getExecutionCommand()) ? getTask().getNameForExecution(isUnixSystem) : getTask().getScript().getNameForExecution(isUnixSystem);
	}

	/**
	 * Environment variables are not taken from the script; always returns an empty map.
	 */
	public Map<String, String> getEnvVarsMap() {
		return new TreeMap<>();
	}

    public byte[] getContent() {
        try {
			// Returns null when the task has no script; a read IOException is rethrown unchecked,
			// so callers need no throws clause.
			return getTask().getScript() == null? null : getTask().getScript().getContent();
        } catch (IOException e) {
            throw new IllegalStateException("IO error while reading automation script content", e);
        }
    }
    
	public long getContentSize() {
		try {
			// Same shape as getContent, but yields 0 when there is no script; it also catches
			// URISyntaxException, which the script's getContentSize declares.
			return getTask().getScript() == null? 0 : getTask().getScript().getContentSize();
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("IO error while reading automation script content", e);
		}
	}

	public int geTimeOutSec() {
		// Reads the task's timeout on each call; the activity stores none of its own.
		return getTask().getTimeOutSec();
	}

	public AutomationActivityExitStatus getExitStatus() {
		return exitStatus;
	}

	public AutomationTaskActivity setExitStatus(AutomationActivityExitStatus exitStatus) {
		this.exitStatus = exitStatus;
		return this;
	}

	public boolean hasInternalScript() {
		AutomationTask task = getTask();
		// True only when the task has both a script and a non-empty execution command.
		return task.getScript() != null && !Strings.isNullOrEmpty(task.getExecutionCommand());
	}

	public ScheduleEntry getScheduleEntry() {
		return scheduleEntry;
	}

	public AutomationTaskActivity setScheduleEntry(ScheduleEntry scheduleEntry) {
		this.scheduleEntry = scheduleEntry;
		return this;
	}

	public AutomationTaskActivity setOutputProcessed(Boolean outputProcessed) {
		this.outputProcessed = outputProcessed;
		return this;
	}

	public Boolean getOutputProcessed() {
		return outputProcessed;
	}

	@Override
	public String toString() {
		// Prints only the id and touches no association, including the lazily loaded schedule
		// entry.
		return "AutomationTaskActivity{" +
				"id=" + id +
				'}';
	}
}
