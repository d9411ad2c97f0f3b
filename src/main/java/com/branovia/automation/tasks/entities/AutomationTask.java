/*
 * Stores a runnable task: an eagerly loaded script, a type, an optional execution command, a
 * timeout, and audit users and times. It also owns two collections, parameter values and exit
 * codes, linked through TASK_ID with cascading and orphan removal. A data file, a remediation plan
 * id and a transient parameter list are kept only in memory. When transient parameters are set,
 * they shadow the stored list in getParameters, and so in every name lookup and in
 * getParametersAsString.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "AUTOMATION_TASK")
@SequenceGenerator(name = "AUTOMATION_TASK_SEQ", allocationSize = 500)
public class AutomationTask extends BaseEntity {
	@Id
	@GeneratedValue(generator = "AUTOMATION_TASK_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "DESCRIPTION")
	private String description;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "SCRIPT_ID")
	private AutomationScript script;

	/**
	 * Stored as the constant's name, so renaming an AutomationTaskType constant leaves rows that
	 * hold the old name unmatched.
	 */
	@Column(name = "TYPE")
	@Enumerated(EnumType.STRING)
	private AutomationTaskType type;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY_ID")
	private AppUser createdBy;

	@Column(name = "CREATION_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationTime;

    @OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "MODIFIED_BY_ID")
	private AppUser modifiedBy;

	@Column(name = "MODIFICATION_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modificationTime;

	@Column(name = "EXECUTION_COMMAND")
	private String executionCommand;

    @Column(name = "TIMEOUT_SEC")
    private int timeOutSec = 0;

	/**
	 * The setters below fill both collections in place; orphanRemoval deletes the rows of elements
	 * removed from a list.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="TASK_ID")
	private List<AutomationTaskParameterValue> parameters = new ArrayList<>();

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="TASK_ID")
	private List<AutomationTaskExitCode> exitCodes = new ArrayList<>();

	/**
	 * The transient fields are never written to the table and are lost when the entity is
	 * reloaded.
	 */
	@Transient
	private DataFile dataFile;

	@Transient
	private Long remediationPlanId;

	@Transient
	private List<AutomationTaskParameterValue> transientParameters;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public AutomationTask setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public AutomationTask setDescription(String description) {
		this.description = description;
		return this;
	}

	public AutomationScript getScript() {
		return script;
	}

	public AutomationTask setScript(AutomationScript script) {
		this.script = script;
		return this;
	}

	public AutomationTaskType getType() {
		return type;
	}

	public AutomationTask setType(AutomationTaskType type) {
		this.type = type;
		return this;
	}

	public AppUser getCreatedBy() {
		return createdBy;
	}

	public AutomationTask setCreatedBy(AppUser createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public AutomationTask setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public AppUser getModifiedBy() {
		return modifiedBy;
	}

	public AutomationTask setModifiedBy(AppUser modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}

	public Date getModificationTime() {
		return modificationTime;
	}

	public AutomationTask setModificationTime(Date modificationTime) {
		this.modificationTime = modificationTime;
		return this;
	}

	public String getExecutionCommand() {
		return executionCommand;
	}

	public AutomationTask setExecutionCommand(String executionCommand) {
		this.executionCommand = executionCommand;
		return this;
	}

	public List<AutomationTaskParameterValue> getParameters() {
		// A non-null transient list wins even when it is empty, so an empty transient list hides
		// all stored parameter values.
		return transientParameters == null? parameters : transientParameters;
	}

	public List<AutomationTaskExitCode> getExitCodes() {
		return exitCodes;
	}

	public void addParameterValue(AutomationTaskParameterValue parameterValue) {
		// Always adds to the stored list, so while transient parameters are set the new value does
		// not show up in getParameters.
		parameters.add(parameterValue);
	}

	public AutomationTask setParameters(List<AutomationTaskParameterValue> parameters) {
		// Clearing and refilling keeps the same managed list instance, which orphan removal needs
		// in order to track removed elements; a null argument just empties the list.
		this.parameters.clear();
		if(parameters!=null) {
			this.parameters.addAll(parameters);
		}
		return this;
	}
	public AutomationTask setExitCodes(List<AutomationTaskExitCode> exitCodes) {
		this.exitCodes.clear();
		if(exitCodes!=null) {
			this.exitCodes.addAll(exitCodes);
		}
		return this;
	}

    public int getTimeOutSec() {
        return timeOutSec;
    }

    public AutomationTask setTimeOutSec(final int timeOutSec) {
        this.timeOutSec = timeOutSec;
        return this;
    }

	public String getNameForExecution(boolean isUnixSystem){
		String scriptName = this.getName();
		AutomationTaskType taskType = getType();
		// Every type except CMD gets its extension appended unless the name already ends with it.
		// Runs of whitespace then become single underscores for all types, so with an extension of
		// ".sh" the name "disk check" becomes "disk_check.sh".
		if(taskType != null && AutomationTaskType.CMD != taskType) {
			if (!scriptName.endsWith(taskType.getExtension())) {
				scriptName += taskType.getExtension();
			}
		}
		return scriptName.replaceAll("\\s+","_");
	}

	public String getParametersAsString() {
		// Builds "name = value" pairs joined by ", ", as in "a = 1, b = 2". The trailing separator
		// is trimmed, and an empty list yields "".
		StringBuilder params = new StringBuilder();
		for(AutomationTaskParameterValue value : getParameters()) {
			params.append(value.getParameter().getName()).append(" = ").append(value.getValue()).append(", ");
		}
		if(params.length() > 0) {
			params.delete(params.length()-2, params.length());
		}
		return params.toString();
	}
	public void updateValue(String name, String value) {
		// Only the first parameter with a matching name is changed; an unknown name changes
		// nothing.
		List<AutomationTaskParameterValue> parameters = getParameters();
		if(parameters!=null) {
			for(AutomationTaskParameterValue sp : parameters) {
				if(sp.getParameter().getName().equals(name)) {
					sp.setValue(value);
					break;
				}
			}
		}
	}
	/**
	 * Returns null both when no parameter has this name and when the matching one holds a null
	 * value.
	 */
	public String getValue(String name) {
		List<AutomationTaskParameterValue> parameters = getParameters();
		if(parameters!=null) {
			for(AutomationTaskParameterValue sp : parameters) {
				if(sp.getParameter().getName().equals(name)) {
					return sp.getValue();
				}
			}
		}
		return null;
		
	}
	/**
	 * When names repeat, the first match in list order is returned.
	 */
	public AutomationTaskParameterValue getParameterValueByName(String name) {
		List<AutomationTaskParameterValue> parameters = getParameters();
		if(parameters!=null) {
			for(AutomationTaskParameterValue sp : parameters) {
				if(sp.getParameter().getName().equals(name)) {
					return sp;
				}
			}
		}
		return null;
		
	}


	public DataFile getDataFile() {
		return dataFile;
	}

	public AutomationTask setDataFile(DataFile dataFile) {
		this.dataFile = dataFile;
		return this;
	}

	public List<AutomationTaskParameterValue> getTransientParameters() {
		return transientParameters;
	}

	public AutomationTask setTransientParameters(List<AutomationTaskParameterValue> transientParameters) {
		this.transientParameters = transientParameters;
		return this;
	}

	/**
	 *
	 * @param values map - key is parameter name , value the actual value.
	 * @return this task
	 */
	public AutomationTask setTransientParametersFromMap(Map<String, String> values){
		// Replaces any earlier transient list, and entries follow the script's parameter order.
		// Script parameters missing from the map or mapped to null are left out, and map keys that
		// match no script parameter are ignored. The script must be set, because getScript() is
		// dereferenced.
		this.transientParameters = new LinkedList<>();
		for(AutomationScriptParameter scriptParameter : this.getScript().getParameters()){
			String value = values.get(scriptParameter.getName());
			if(value != null){
				this.transientParameters.add(new AutomationTaskParameterValue().setValue(value)
																					  .setParameter(scriptParameter.getCopy()));
			}
		}

		return this;
	}

	public Long getRemediationPlanId() {
		return remediationPlanId;
	}

	public AutomationTask setRemediationPlanId(Long remediationPlanId) {
		this.remediationPlanId = remediationPlanId;
		return this;
	}
}
