/*
 * Creates, reads, updates and deletes automation tasks together with their parameter values and
 * exit codes, and answers count and lookup queries for them. Writes stamp the current time from
 * TimeService and the logged-in user. Creation, update and deletion can write audit log entries.
 * Reads run in read-only transactions and touch the lazy exit code and parameter collections so
 * that they are loaded before the transaction ends. Methods that change tasks require the script
 * task authorities checked by PreAuthorize. Most read methods are marked PermitAll.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskExitCode;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.repositories.AutomationTaskParameterValueRepository;
import com.branovia.automation.tasks.repositories.AutomationTaskRepository;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.os.OsName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityExistsException;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutomationTaskServiceImpl implements AutomationTaskService {
	
	@Autowired
	private AutomationTaskRepository taskRepository;
	
	@Autowired
	private AutomationTaskParameterValueRepository parameterRepository;
	
	@Autowired
	private TimeService timeService;
	
	@Autowired
	private AuthorizationService authorizationService;
	
	@Autowired
	private LogService logService;
	
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public AutomationTask readByIdAndVerifyExistence(final Long id) {
		// Unlike read, a missing id is reported with an IllegalArgumentException carrying a
		// localized message, not a null result.
		final AutomationTask task = this.taskRepository.findById(id)
														.orElse(null);
		if (task == null) {
			final String msg = Messages.message("Task can't be found");
			throw new IllegalArgumentException(msg);
		}
		return task;
	}
	
	@PermitAll
	@Transactional
	@Override
	public int countByTaskAndScriptName(final String taskName, final String scriptName) {
		// A null or empty script name counts tasks that have no script; otherwise it counts tasks
		// with this task name and script name. update relies on this count for its uniqueness
		// check.
		if (scriptName == null || scriptName.isEmpty()) {
			return this.taskRepository.countByTaskAndNullScript(taskName);
		}
		return this.taskRepository.countByTaskAndScriptName(taskName, scriptName);
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<AutomationTask> readAll(final boolean lazy) {
		final List<AutomationTask> tasks = this.taskRepository.findAll();
		// The converter maps the exit codes in every mode, so they are loaded here too.
		tasks.forEach(task -> task.getExitCodes().size());
		if (!lazy) {
			tasks.forEach(task -> task.getParameters().size());
		}
		return tasks;
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Map<Long, Integer> getTasksToActivitiesCount() {
		// Each row is [task id, count]; Collectors.toMap throws IllegalStateException if the query
		// returns the same task id twice.
		return taskRepository.tasksToActivitiesCount().stream().collect(Collectors.toMap(
				obj -> JpaUtil.castToLong(obj[0]),
				obj -> JpaUtil.castToInteger(obj[1]))
		);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Map<Long, List<String>> getTasksToWorkflowNames() {
		List<Object[]> objects = taskRepository.tasksToWorkflows();
		Map<Long, List<String>> resultMap = new HashMap<>();
		objects.forEach(obj -> {
			Long taskId = JpaUtil.castToLong(obj[0]);
			String wkName = (String) obj[1];
			// Rows are grouped by task id; for example, rows (7,"A") and (7,"B") give {7=[A, B]}.
			resultMap.computeIfAbsent(taskId, key -> new ArrayList<>()).add(wkName);
		});

		return resultMap;
	}

	@Override
	@PreAuthorize("hasAuthority('CREATE_SCRIPT_TASK')")
	@Transactional
	public AutomationTask create(final AutomationTask task, boolean shouldLog) {
		final Date now = this.timeService.readCurrentDate();
		final AppUser user = this.authorizationService.readLoggedInUser();
		// A single Date instance is used, so creation and modification times start out equal.
		task.setCreationTime(now)
				.setModificationTime(now)
				.setCreatedBy(user)
				.setModifiedBy(user);

		AutomationTask persisted = this.taskRepository.save(task);
		if (shouldLog) {
			String scriptPart = getScriptPartMessage(persisted);
			this.logService.logByCurrentUser(LogLevel.AUDIT,
					Messages.message("logs.automation_tasks.create", persisted.getName(), scriptPart),
					null);
		}
		// Returns the passed-in instance, which already carries the fields set above.
		return task;
	}

	@PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
	@Transactional
	@Override
	public AutomationTask update(final Long id, final AutomationTask input, final boolean skipArrays,
								 final boolean appendParam, boolean shouldLog) {
		// Returns null when no task has the id, and then nothing is changed or logged.
		final AutomationTask persisted = this.taskRepository.findById(id)
															.orElse(null);
		if (persisted != null) {
			final AutomationScript script = input.getScript();
			// namesEqual compares the whole script objects with equals, not only their names.
			final boolean namesChanged = !persisted.getName().equals(input.getName())
					|| !namesEqual(persisted.getScript(), script);
			final String scriptName = script == null ? null : script.getName();
			// The check runs only when a name changed, because an unchanged task would count
			// itself; for example, keeping name and script gives a count of 1, which would
			// otherwise throw.
			if (namesChanged && this.countByTaskAndScriptName(input.getName(), scriptName) != 0) {
				throw new EntityExistsException("Task with the name '" + input.getName() + "' already exists for the script '" + scriptName + "'");
			}
			// No save call is made; the task was loaded in this transaction, so the managed
			// entity's changes are written at commit.
			persisted.setName(input.getName())
					.setDescription(input.getDescription())
					.setExecutionCommand(input.getExecutionCommand())
					.setScript(script)
					.setType(input.getType())
					.setTimeOutSec(input.getTimeOutSec())
					.setModifiedBy(this.authorizationService.readLoggedInUser())
					.setModificationTime(this.timeService.readCurrentDate());
			// With skipArrays set, the existing parameters and exit codes are left untouched.
			if (!skipArrays) {
				final List<AutomationTaskParameterValue> parameters = input.getParameters();
				// Append mode adds only entries without an id; for example, an input of [id 3, new
				// entry] adds just the new entry and ignores the rest.
				if (appendParam) {
					if (parameters != null) {
						for (AutomationTaskParameterValue param : parameters) {
							if (param.getId() == null) {
								persisted.addParameterValue(param);
							}
						}
					}
				} else {
					if (parameters != null) {
						// Replace mode stamps this task's id on each parameter, then hands the
						// list, which may be null, to setParameters.
						parameters.forEach(parameter -> parameter.setTaskId(id));
					}
					persisted.setParameters(parameters);
				}
				final List<AutomationTaskExitCode> exitCodes = input.getExitCodes();
				if (exitCodes != null) {
					// Exit codes are always replaced in this branch, each one stamped with the
					// task id first.
					exitCodes.forEach(code -> code.setTaskId(id));
				}
				persisted.setExitCodes(exitCodes);
			}

			if (shouldLog) {
				logService.logByCurrentUser(LogLevel.AUDIT,
						Messages.message("logs.automation_tasks.update", persisted.getName()),
						null);
			}
		}
		return persisted;
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public AutomationTask read(final Long id, final boolean lazy) {
		// Validate.notNull throws NullPointerException with this message when id is null.
		Validate.notNull(id, "Task id cannot be null");

		final AutomationTask task = this.taskRepository.findById(id)
														.orElse(null);
        // Same forced loading of exit codes and parameters as in readAll.
        if (task != null) {
        	task.getExitCodes().size();
        }
        if (task != null && !lazy) {
        	task.getParameters().size();
        }
        // Null when the id is unknown.
        return task;
	}

	@PreAuthorize("hasAuthority('DELETE_SCRIPT_TASK')")
	@Transactional
	@Override
	public AutomationTask delete(final Long id) {
		Validate.notNull(id, "Task id cannot be null");

		final AutomationTask task = this.taskRepository.findById(id)
														.orElse(null);
		// The task is read first so that its name is available for the log; an unknown id returns
		// null and logs nothing.
		if (task != null) {
			this.taskRepository.deleteById(id);
			logService.logByCurrentUser(LogLevel.AUDIT,
				Messages.message("logs.automation_tasks.delete", task.getName()),
				null);
		}
		return task;
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<Object[]> readNumParameters() {
		return this.parameterRepository.countParametersGroupByTaskId();
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public Integer readNumParametersById(final Long id) {
		return this.parameterRepository.countParametersByTaskId(id);
	}

	@Override
	public Integer readNumTasksById(final Long id) {
		// The id is used as a script id: the result is the number of tasks that use that script.
		return this.taskRepository.countTasksByScriptId(id);
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<Object[]> countTasksGroupByScriptId() {
		return this.taskRepository.countTasksGroupByScriptIdNotNull();
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public AutomationTaskParameterValue readParameterValueByTaskIdAndParameter(final Long taskId,
			final AutomationScriptParameter parameter) {
		return this.parameterRepository.findByTaskIdAndParameter(taskId, parameter);
	}

	@PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
	@Transactional
	public void addNewParamByScriptId(final AutomationScriptParameter inputParameter, final Long scriptId) {
		// Each task of the script gets a new parameter value that starts from the parameter's own
		// value; the changes are written through the managed tasks at commit.
		for (final AutomationTask task : this.taskRepository.findByScriptId(scriptId)) {
			final AutomationTaskParameterValue value = new AutomationTaskParameterValue()
					.setParameter(inputParameter)
                    .setTaskId(task.getId())
					.setValue(inputParameter.getValue());
			task.addParameterValue(value);
		}
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<AutomationTask> readByName(final String taskName) {
		return this.taskRepository.findByName(taskName);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<AutomationTask> readByNameLike(final String taskName) {
		return this.taskRepository.findAutomationTasksByNameStartsWith(taskName);
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public AutomationTask getReadinessAutomationTask(final OsName osName) {
		Validate.notNull(osName, "OsName cannot be null");

		// Matches task names that start with this prefix.
		final List<AutomationTask> readinessAutomationTasks = this.readByNameLike("Endpoint readiness for");
		return getReadinessAutomationTaskByOs(readinessAutomationTasks, osName);
	}

	public AutomationTask getReadinessAutomationTaskByOs(final List<AutomationTask> readinessAutomationTasks, final OsName osName) {
		// If several tasks match the OS, any one of them may be returned; if none matches, an
		// IllegalArgumentException names the OS.
		return readinessAutomationTasks.stream().
				filter(task -> isOsOfTaskScriptOsType(osName, task)).
				findAny().
				orElseThrow(() -> new IllegalArgumentException(String.format("Automation task for %s does not exist", osName)));
	}

	private boolean isOsOfTaskScriptOsType(OsName osName, AutomationTask task) {
		// Each OS string of the task's script goes through OsName.valueOf, which throws
		// IllegalArgumentException for an unknown name. The task must have a script.
		return task.getScript().getOsList().stream().anyMatch(os -> osName.isOfOsType(OsName.valueOf(os)));
	}

	@PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
	@Transactional
	@Override
	public AutomationTask updateTaskValue(Long taskId, String name, String value) {
		// Throws IllegalArgumentException if the task is missing; the updateValue change reaches
		// the database at commit.
		final AutomationTask persisted = this.readByIdAndVerifyExistence(taskId);
		persisted.updateValue(name, value);
		return persisted;
	}

	private String getScriptPartMessage(AutomationTask persisted) {
		return persisted.getScript() == null ? Messages.message("logs.automation_tasks.common.no_script")
				: Messages.message("logs.automation_tasks.common.with_script", persisted.getScript().getName());
	}

	private boolean namesEqual(final AutomationScript s1, final AutomationScript s2) {
		// Two missing scripts count as equal; a single missing one makes the result false.
		if (s1 == null && s2 == null) {
			return true;
		}
		return s1 != null && s1.equals(s2);
	}
}
