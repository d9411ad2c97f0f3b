/*
 * Service contract for automation tasks: reads, creation with optional auditing, update, delete,
 * counts and lookups by exact or partial name. It also handles per-task parameter values, either
 * adding a script's new parameter by script id or changing one task's value by parameter name. It
 * also supplies the readiness task for an operating system.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.os.OsName;

import java.util.List;
import java.util.Map;

public interface AutomationTaskService {

    AutomationTask readByIdAndVerifyExistence(Long entityId);

    int countByTaskAndScriptName(String name, String scriptName);

    List<AutomationTask> readAll(boolean lazy);

    AutomationTask create(AutomationTask task, boolean shouldLog);

    /**
     * skipArrays leaves parameters and exit codes unchanged; appendParam only adds new
     * parameters instead of replacing them.
     */
    AutomationTask update(Long id, AutomationTask input, boolean skipArrays, boolean appendParam, boolean shouldLog);

    AutomationTask read(Long id, boolean lazy);

    AutomationTask delete(Long id);

    List<Object[]> readNumParameters();

    Integer readNumParametersById(Long id);

    Integer readNumTasksById(Long id);

    List<Object[]> countTasksGroupByScriptId();

    AutomationTaskParameterValue readParameterValueByTaskIdAndParameter(Long taskId, AutomationScriptParameter parameter);

    void addNewParamByScriptId(AutomationScriptParameter parameter, Long scriptId);

    List<AutomationTask> readByName(String taskName);

    List<AutomationTask> readByNameLike(String nameLike);

    /**
     * Two forms of readiness lookup exist: this one resolves by operating system alone, while
     * getReadinessAutomationTaskByOs chooses among tasks the caller already holds.
     */
    AutomationTask getReadinessAutomationTask(OsName osName);

    AutomationTask updateTaskValue(Long taskId, String paramName, String newValue);

    AutomationTask getReadinessAutomationTaskByOs(List<AutomationTask> readinessAutomationTasks, OsName osName);

    /**
     * In both maps the keys are Long ids; the values are lists of workflow names here and activity
     * counts in the next method.
     */
    Map<Long, List<String>> getTasksToWorkflowNames();

    Map<Long, Integer> getTasksToActivitiesCount();
}
