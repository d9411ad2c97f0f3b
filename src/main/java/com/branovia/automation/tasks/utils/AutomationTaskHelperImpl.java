/*
 * Creates built-in automation scripts and tasks, saves them, and starts a task on a set of servers
 * as an activity. To create a script, a script-file record is saved first. That record is read
 * back by its id and attached to a new script, which is then saved; a task is then built from the
 * saved script's parameters and exit codes and saved in turn. To run a task, the server ids are
 * narrowed and handed to the activity service inside a command. That command's per-item callback
 * records a task activity, can arm a watchdog that stops watching on the first result, and
 * registers the caller's result listener. The other methods look up tasks by name and script,
 * update tasks and script files, and find the endpoint behind an agent task item.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskExitCode;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.entities.TaskPostExecutionAction;
import com.branovia.automation.tasks.services.AutomationScriptFileService;
import com.branovia.automation.tasks.services.AutomationScriptService;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskCallbackService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.automation.tasks.services.AutomationTaskWatchDog;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.utils.TriConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that holds no state of its own beyond its injected services and logger, so one
 * instance can serve every caller.
 */
@Component
public class AutomationTaskHelperImpl implements AutomationTaskHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationScriptFileService automationScriptFileService;
    @Autowired
    private AutomationScriptService automationScriptService;
    @Autowired
    private AutomationTaskService automationTaskService;
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private AutomationTaskCallbackService automationTaskCallbackService;
    @Autowired
    private MongoStyleQueryUtil queryUtil;
    /**
     * Holds a watchdog config per agent task item id; run requests that pass a config register
     * here and are unwatched once a result arrives.
     */
    @Autowired
    private AutomationTaskWatchDog automationTaskWatchDog;

    public AutomationTaskActivityService getAutomationTaskActivityService() {
        return automationTaskActivityService;
    }

    /**
     * Takes the tasks returned for the name and keeps those whose script is marked built-in and
     * whose file name matches exactly; returns the first match, or null when none qualifies,
     * including when the name has no tasks.
     */
    @Override
    public AutomationTask getAutomationTaskByNameAndBuiltInScriptFile(final String taskName, final String scriptFileName) {
        return automationTaskService.readByName(taskName).stream()
                .filter(task -> task.getScript() != null && Boolean.TRUE.equals(task.getScript().getBuiltIn())
                        && task.getScript().getFile() != null && task.getScript().getFile().getName().equals(scriptFileName))
                .findFirst().orElse(null);
    }

    /**
     * Same lookup as above but compares the script's own name instead of its file name; the
     * comparison is called on scriptName, so a match needs a non-null scriptName.
     */
    @Override
    public AutomationTask getAutomationTaskByNameAndBuiltInScriptName(final String taskName, final String scriptName) {
        return automationTaskService.readByName(taskName).stream().filter(task -> task.getScript() != null && Boolean.TRUE.equals(task.getScript().getBuiltIn())
                && scriptName.equals(task.getScript().getName())).findFirst().orElse(null);
    }

    public AutomationTask createAutomationTask(final String taskName, final String taskDescription,
                                               final String scriptName, final String scriptDescription, final String scriptFile,
                                               final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                               final List<OsName> osList, final boolean shouldLog) {
        final AutomationScript automationScript = createAutomationScript(scriptName, scriptDescription, scriptFile, scriptType, params, osList, shouldLog);
        return createAutomationTask(taskName, taskDescription, shouldLog, automationScript, null, false);
    }

    /**
     * As the overload above, but the consumer may adjust the script after it is built and before
     * it is saved, so its changes are stored.
     */
    public AutomationTask createAutomationTask(String taskName, String taskDescription,
                                               String scriptName, String scriptDescription, String scriptFileName,
                                               AutomationScriptType scriptType, List<AutomationScriptParameter> params,
                                               List<OsName> osList, boolean shouldLog,
                                               Consumer<AutomationScript> consumer) {
        final AutomationScript automationScript = createAutomationScript(scriptName, scriptDescription, scriptFileName, scriptType, params, osList, shouldLog, consumer);
        return createAutomationTask(taskName, taskDescription, shouldLog, automationScript, null, false);
    }

    /**
     * Variant for a script file stored at an explicit path rather than the "resource::" path
     * derived from the file name.
     */
    @Override
    public AutomationTask createAutomationTask(final String taskName, final String taskDescription,
                                               final String scriptName, final String scriptDescription, final String scriptFileName,
                                               final String scriptFilePath,
                                               final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                               final List<OsName> osList, final boolean shouldLog) {
        final AutomationScript automationScript = createAutomationScript(scriptName, scriptDescription, scriptFileName, scriptFilePath, scriptType, params, osList, shouldLog, null);
        return createAutomationTask(taskName, taskDescription, shouldLog, automationScript, null, false);
    }

    @Override
    public AutomationTask createAutomationTask(final String taskName, final String taskDescription, final String scriptName, final String scriptDescription, final String scriptFileName, final String scriptFilepath,
                                               final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                               final List<OsName> osList, final boolean shouldLog, final Consumer<AutomationScript> consumer) {
        final AutomationScript automationScript = createAutomationScript(scriptName, scriptDescription, scriptFileName, scriptFilepath, scriptType, params, osList, shouldLog, consumer);
        return createAutomationTask(taskName, taskDescription, shouldLog, automationScript, null, false);
    }

    /**
     * Takes a caller-built script object; the file, OS list, built-in and active flags and a
     * success exit code 0 are filled in before saving, and reboot suspension is off.
     */
    @Override
    public AutomationTask createAutomationTask(final String taskName, final String taskDescription, final AutomationScript scriptObject,
                                               final String scriptFile, final List<OsName> osList, final boolean shouldLog) {
        return createAutomationTask(taskName, taskDescription, scriptObject, scriptFile, osList, shouldLog, false);
    }

    /**
     * With setRebootSuspension true, each success exit code of the script gets a post-execution
     * action on the task; see buildAutomationTask.
     */
    @Override
    public AutomationTask createAutomationTask(final String taskName, final String taskDescription, final AutomationScript scriptObject,
                                               final String scriptFile, final List<OsName> osList, final boolean shouldLog, final boolean setRebootSuspension) {
        final AutomationScript automationScript = createAutomationScript(scriptObject, scriptFile, osList, shouldLog);
        return createAutomationTask(taskName, taskDescription, shouldLog, automationScript, null, setRebootSuspension);
    }

    @Override
    public AutomationScript createAutomationScript(final String scriptName, final String scriptDescription, final String scriptFile,
                                                   final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                                   final List<OsName> osList, final boolean shouldLog) {
        return createAutomationScript(scriptName, scriptDescription, scriptFile, scriptType, params, osList, shouldLog, null);
    }

    /**
     * The stored file path is derived from the name, for example "setup.ps1" becomes
     * "resource::setup.ps1".
     */
    @Override
    public AutomationScript createAutomationScript(final String scriptName, final String scriptDescription, final String scriptFile,
                                                   final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                                   final List<OsName> osList, final boolean shouldLog, final Consumer<AutomationScript> consumer) {
        return createAutomationScript(scriptName, scriptDescription, scriptFile, String.format("resource::%s", scriptFile), scriptType, params, osList, shouldLog, consumer);
    }


    @Override
    public AutomationTask createAutomationTaskForCommand(final String taskName, final String taskDescription, final String commandName,
                                                         final String osNames, final List<AutomationScriptParameter> params, final List<AutomationScriptExitCode> exitCodes,
                                                         final boolean setRebootSuspension) {
        final AutomationScript script = automationScriptService.create(new AutomationScript().setName(commandName)
                .setCategory(AutomationScriptCategory.JETPATCH_COMMANDS).setOsList(osNames)
                .setBuiltIn(true).setActive(true).setExitCodes(exitCodes)
                .setParameters(params), false);
        return createAutomationTask(taskName, taskDescription, false, script, commandName, setRebootSuspension);
    }

    /**
     * The order matters: the file record must exist to get an id, the script is built around the
     * file read back by that id, and the consumer runs before the save so its edits are persisted.
     * The returned script is the instance the service hands back from create, not the one that was
     * built.
     */
    private AutomationScript createAutomationScript(final String scriptName, final String scriptDescription, final String scriptFileName,
                                                    final String scriptFilePath,
                                                    final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                                    final List<OsName> osList, final boolean shouldLog, final Consumer<AutomationScript> consumer) {
        final long scriptFileId = automationScriptFileService.create(scriptFileName, scriptFilePath).getId();
        AutomationScript automationScript = buildInternalAutomationScript(scriptFileId, scriptName, scriptDescription, scriptType, params, osList);
        if (consumer != null) {
            consumer.accept(automationScript);
        }
        automationScript = automationScriptService.create(automationScript, shouldLog);
        return automationScript;
    }

    /**
     * The caller's scriptObject is modified in place: its exit codes and flags are changed and it
     * is then passed to the service to be saved.
     */
    private AutomationScript createAutomationScript(final AutomationScript scriptObject, final String scriptFile,
                                                    final List<OsName> osList, final boolean shouldLog) {
        final long scriptFileId = automationScriptFileService.create(scriptFile, String.format("resource::%s", scriptFile)).getId();
        AutomationScript automationScript = completeAutomationScript(scriptObject, scriptFileId, osList);
        automationScript = automationScriptService.create(automationScript, shouldLog);
        return automationScript;
    }

    /**
     * Every task-creating overload ends here; executionCommand null means the command line is
     * generated from the script type and parameter names.
     */
    @Override
    public AutomationTask createAutomationTask(final String taskName, final String taskDescription,
                                               final boolean shouldLog, final AutomationScript automationScript,
                                               final String executionCommand, final boolean setRebootSuspension) {
        AutomationTask automationTask = buildAutomationTask(automationScript, taskName, taskDescription, executionCommand, setRebootSuspension);

        return automationTaskService.create(automationTask, shouldLog);
    }

    /**
     * Appends a success exit code 0 to the script's existing list, so the list must be non-null;
     * calling this twice on the same object adds the entry twice. The OS enums are stored by their
     * constant names.
     */
    private AutomationScript completeAutomationScript(final AutomationScript scriptObject, final long scriptFileId, final List<OsName> osList) {
        scriptObject.getExitCodes().add(new AutomationScriptExitCode()
                .setCode(0).setSuccess(true).setDescription("No errors"));
        return scriptObject
                .setFile(automationScriptFileService.read(scriptFileId))
                .setOsList(osList.stream().map(Enum::name).collect(Collectors.toList()))
                .setBuiltIn(true).setActive(true);
    }

    /**
     * PowerShell shortcut: fixes the type to PS1 and the OS list to the single ALL_WINDOWS entry,
     * with the file path derived as a "resource::" path.
     */
    public AutomationTask createAutomationTaskOfPowershellType(final String taskName, final String taskDescription,
                                                               final String scriptName, final String scriptDescription,
                                                               final String scriptFile, final List<AutomationScriptParameter> params,
                                                               final boolean shouldLog) {
        return createAutomationTask(taskName, taskDescription, scriptName, scriptDescription, scriptFile, AutomationScriptType.PS1,
                params, Collections.singletonList(OsName.ALL_WINDOWS), shouldLog);
    }

    public AutomationTask createAutomationTaskOfPowershellType(final String taskName, final String taskDescription,
                                                               final String scriptName, final String scriptDescription,
                                                               final String scriptFileName, final List<AutomationScriptParameter> params,
                                                               final boolean shouldLog, final Consumer<AutomationScript> consumer) {
        return createAutomationTask(taskName, taskDescription, scriptName, scriptDescription, scriptFileName, AutomationScriptType.PS1,
                params, Collections.singletonList(OsName.ALL_WINDOWS), shouldLog, consumer);
    }

    /**
     * PowerShell variant that takes an explicit script path instead of deriving one from the file
     * name.
     */
    @Override
    public AutomationTask createAutomationTaskOfPowershellType(String taskName, String taskDescription, String scriptName,
                                                               String scriptDescription, String scriptFileName, String scriptPath,
                                                               List<AutomationScriptParameter> params, boolean shouldLog) {
        return createAutomationTask(taskName, taskDescription, scriptName, scriptDescription, scriptFileName, scriptPath, AutomationScriptType.PS1,
                params, Collections.singletonList(OsName.ALL_WINDOWS), shouldLog);
    }

    /**
     * Shortcut that always queues the task, even on servers where it is already pending or active,
     * with no watchdog and no per-item hook.
     */
    public Activity runTaskActivityWithCallable(final AutomationTask task, final TaskResultListener consumer,
                                                final List<Long> serverIds) {
        return runTaskActivityWithCallable(task, consumer, serverIds, false);
    }

    public Activity runTaskActivityWithCallable(final AutomationTask task, final TaskResultListener consumer,
                                                final List<Long> serverIds, final boolean skipIfPending) {
        return runTaskActivityWithCallable(task, consumer, serverIds, skipIfPending, null);
    }

    public Activity runTaskActivityWithCallable(final AutomationTask task, final TaskResultListener consumer,
                                                final List<Long> serverIds, final boolean skipIfPending,
                                                final AutomationTaskWatchDogTaskConfig watchDogTaskConfig) {
        return runTaskActivityWithCallable(task, consumer, serverIds, skipIfPending, watchDogTaskConfig, null);
    }

    /**
     * Returns null without creating an activity when no servers are given, or when none remain
     * after pending ones are skipped; otherwise it returns the activity the activity service
     * creates. The serverIds parameter is reassigned to the narrowed list, so the caller's list is
     * not modified.
     */
    public Activity runTaskActivityWithCallable(final AutomationTask task, final TaskResultListener consumer,
                                                List<Long> serverIds, final boolean skipIfPending,
                                                final AutomationTaskWatchDogTaskConfig watchDogTaskConfig,
                                                final Consumer<AgentTaskItem> onTaskItemCreated) {
        if (serverIds.isEmpty()) {
            logger.warn("There no servers for task {}", task.getId());
            return null;
        }
        try {
            // Skipping runs one count query per server; for example ids [1, 2, 3] with the task
            // already queued on 2 become [1, 3].
            if (skipIfPending) {
                serverIds = filterOutServersTaskIsPendingOrActiveOn(task, serverIds);
            }
            if (serverIds.isEmpty()) {
                logger.warn("There no servers after update for task {}", task.getId());
                return null;
            }
            // Runs once for each agent task item the command creates. The task activity is
            // recorded first, and the listener is registered last, after any watchdog wrapping, so
            // the registered callbacks already include the unwatch step.
            Consumer<AgentTaskItem> createAutomationTaskActivity = (taskItem) -> {
                automationTaskActivityService.create(new AutomationTaskActivity().setTask(task).setAgentTaskItem(taskItem));
                if (watchDogTaskConfig != null) {
                    logger.info("Call consumer for agent task item {}", taskItem.getId());
                    automationTaskWatchDog.addWatchDogTaskConfig(taskItem.getId(), watchDogTaskConfig);
                    // Stop watching the task item once any result, failure or file output arrives
                    BiConsumer<Long, String> watcherConsumer = (agentTaskItemId, exitCode) -> automationTaskWatchDog.unwatchTask(agentTaskItemId);
                    // The unwatch step is composed before any callback the listener already had,
                    // so the watchdog entry is cleared even when no callback was set.
                    consumer.setOnFileOutput(consumer.getOnFileOutput() == null ? watcherConsumer : watcherConsumer.andThen(consumer.getOnFileOutput()));
                    consumer.setOnFail(consumer.getOnFail() == null ? watcherConsumer : watcherConsumer.andThen(consumer.getOnFail()));
                    TriConsumer<Long, Long, String> watcherTriConsumer = (agentTaskItemId, exitCode, content) ->
                            automationTaskWatchDog.unwatchTask(agentTaskItemId);
                    consumer.setOnResult(consumer.getOnResult() == null ? watcherTriConsumer : watcherTriConsumer.andThen(consumer.getOnResult()));
                }
                automationTaskCallbackService.addListener(taskItem.getId(), consumer);
            };
            // The caller's hook runs after the activity record and listener registration for the
            // same item.
            if (onTaskItemCreated != null) {
                createAutomationTaskActivity = createAutomationTaskActivity.andThen(onTaskItemCreated);
            }
            // The filter selects servers whose id is among the remaining ids, with an empty field
            // list passed as the second argument.
            Filter filter = new Filter(queryUtil.in("id", serverIds.toArray(new Long[0])), new String[0]);
            return activityService.createActivity(new ActivityCommand[]{
                    new RunAutomationTaskActivityCommand(filter, AgentTaskAction.RUN_AUTOMATION_TASK, createAutomationTaskActivity)
            });
        } catch (PermissionException e) {
            throw new IllegalStateException("Permission issues");
        } catch (BranoviaException e) {
            throw new IllegalStateException("Settings issues");
        }
    }

    /**
     * Maps a script type to the task type with the same constant name. A null type maps to CMD,
     * which is how command-based scripts get their type; a name that has no task-type counterpart
     * is logged and yields null.
     */
    public AutomationTaskType convertType(final AutomationScriptType scriptType) {
        if (scriptType == null) {
            return AutomationTaskType.CMD;
        }
        try {
            return AutomationTaskType.valueOf(scriptType.name());
        } catch (final Exception e) {
            logger.error("Cannot convert script type to task type", e);
            return null;
        }
    }

    /**
     * Pure delegation; the parameters come from the script service, not directly from the script
     * object.
     */
    public List<AutomationScriptParameter> getScriptParameters(final AutomationScript script) {
        return automationScriptService.getScriptParameters(script);
    }

    private List<Long> filterOutServersTaskIsPendingOrActiveOn(final AutomationTask task, final List<Long> serverIds) {
        return serverIds.stream()
                .filter(serverId -> !hasTaskPendingOrActiveOnComputer(task, serverId))
                .collect(Collectors.toList());
    }

    /**
     * Treats a positive count of pending or active activities for the task on that server as busy,
     * and logs each skipped server.
     */
    private boolean hasTaskPendingOrActiveOnComputer(final AutomationTask task, final Long serverId) {
        boolean hasPending = automationTaskActivityService.countByTaskAndServerPendingOrActive(task, serverId) > 0;
        if (hasPending) {
            logger.warn("!!! The task '" + task.getName() + "' is already queued on the endpoint '" + serverId + "', skip adding the current one");
        }
        return hasPending;
    }

    private AutomationTask buildAutomationTask(final AutomationScript automationScript, final String taskName,
                                               final String taskDescription, final String executionCommand,
                                               final boolean setRebootSuspension) {
        final List<AutomationTaskParameterValue> taskParamValues = new ArrayList<>();
        final List<AutomationTaskExitCode> taskExitCodes = new ArrayList<>();
        StringBuilder executionCommandSb = null;
        if (executionCommand == null) {
            final String currentDirPrefix = AutomationScriptType.SH.equals(automationScript.getType()) ? "./" : ".\\";
            executionCommandSb = new StringBuilder(currentDirPrefix + "@file");
        }
        // Each script parameter gets a task value taken from the parameter, using the type-based
        // default as the fallback; for example a "Number" parameter falls back to "0".
        for (final AutomationScriptParameter scriptParam: automationScript.getParameters()) {
            taskParamValues.add(
                    new AutomationTaskParameterValue().setParameter(scriptParam).setValue(scriptParam.getValue(getDefaultValueByParamType(scriptParam)))
            );
            if (executionCommandSb!= null) {
                executionCommandSb.append(" @").append(scriptParam.getName());
            }
        }
        // Without the flag the task has no exit codes at all. With it, every script exit code is
        // copied: a success code of 10 removes reboot suspension, every other success code sets
        // it, and failure codes carry no action.
        if (setRebootSuspension) {
            for (AutomationScriptExitCode exitCode : automationScript.getExitCodes()) {
                TaskPostExecutionAction action = null;
                if (exitCode.getSuccess()) {
                    action = exitCode.getCode().equals(10) ? TaskPostExecutionAction.REMOVE_REBOOT_SUSPENSION : TaskPostExecutionAction.SET_REBOOT_SUSPENSION;
                }
                taskExitCodes.add(AutomationTaskExitCode.builder()
                        .scriptExitCode(exitCode).action(action).build());
            }
        }
        // The description falls back from the task description to the script description to the
        // task name, skipping blank values. The timeout of 10800 seconds is three hours.
        return new AutomationTask()
                .setScript(automationScript)
                .setName(taskName)
                .setDescription(StringUtils.isNotBlank(taskDescription) ? taskDescription : StringUtils.isNotBlank(automationScript.getDescription()) ? automationScript.getDescription() : taskName)
                .setTimeOutSec(10800)
                .setParameters(taskParamValues)
                .setExitCodes(taskExitCodes)
                .setExecutionCommand(executionCommand == null ? executionCommandSb.toString() : executionCommand)
                .setType(convertType(automationScript.getType()));
    }

    /**
     * Fallback values used when a parameter supplies none: "0" for "Number", "false" for
     * "Boolean", and an empty string for any other type or a null type.
     */
    private String getDefaultValueByParamType(final AutomationScriptParameter param) {
        String type = param.getType();
        if (type == null) {
            return "";
        }
        switch (type) {
            case "Number":
                return "0";
            case "Boolean":
                return "false";
            default:
                return "";
        }
    }

    /**
     * Assembles an unsaved internal-category script around the file read back by its id, marks it
     * built-in and active, and adds the success exit code 0 that every file-based script created
     * here carries.
     */
    private AutomationScript buildInternalAutomationScript(final long scriptFileId, final String scriptName, final String scriptDescription,
                                                           final AutomationScriptType scriptType, final List<AutomationScriptParameter> params,
                                                           final List<OsName> osList) {
        final AutomationScript script =  new AutomationScript().setName(scriptName)
                .setFile(automationScriptFileService.read(scriptFileId))
                .setDescription(scriptDescription)
                .setCategory(AutomationScriptCategory.INTERNAL_SCRIPT)
                .setType(scriptType)
                .setOsList(osList.stream().map(Enum::name).collect(Collectors.toList()))
                .setBuiltIn(true).setActive(true)
                .setParameters(params);
        script.getExitCodes().add(new AutomationScriptExitCode().setCode(0).setSuccess(true).setDescription("No errors"));
        return script;
    }

    /**
     * When updateScript is true the script is saved first and the updated copy is put on the task,
     * so the task update that follows refers to the saved script. skipArrays is passed through to
     * the task service unchanged.
     */
    @Override
    public AutomationTask updateAutomationTask(final AutomationTask task, final boolean updateScript, final boolean skipArrays, final boolean shouldLog) {
        if (updateScript) {
            final AutomationScript updated = automationScriptService.update(task.getScript(), shouldLog);
            task.setScript(updated);
        }

        return automationTaskService.update(task.getId(), task, skipArrays, true,
                shouldLog);
    }

    @Override
    public AutomationScriptFile update(final AutomationScriptFile file) {
        return automationScriptFileService.update(file);
    }

    /**
     * Reads the agent task item by id and returns its endpoint server, for example to tell which
     * server a listener callback came from.
     */
    public EndpointServer getEndpointServerByTaskItemId(final Long id) {
        return activityService.getAgentTaskItemById(id).getEndpointServer();
    }
}
