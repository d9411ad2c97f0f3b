/*
 * Declares the operations for building automation tasks and their scripts and for running those
 * tasks against endpoint servers. A task can be built from a script file name and optional path,
 * from a ready AutomationScript, or from a command name. Running a task returns an Activity,
 * reports results through a TaskResultListener, and can take a watchdog config and a per-item
 * callback. The constants give shared parameter names, the names of the built-in Linux and Windows
 * reboot-check scripts and tasks, and a format for the paths of built-in scripts.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;

import java.util.List;
import java.util.function.Consumer;

public interface AutomationTaskHelper {

	public static final String MAINTENANCE_WINDOW_START_PARAMETER_NAME = "maintenenceStart";
	public static final String MAINTENANCE_WINDOW_END_PARAMETER_NAME = "maintenanceEnd";
	public static final String CORE_SERVER_IP_PARAMETER_NAME = "coreServerIp";
	public static final String BULK_INSTALL_LINUX_ENABLED_PARAMETER_NAME = "bulkInstallEnabled";
	public static final String COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME = "execute patch installation for single computer";
    /**
     * The script name and the task name hold the same text, so a lookup needs the script file or
     * the script name as a second key, as in getAutomationTaskByNameAndBuiltInScriptFile.
     */
    public static final String LINUX_CHECK_AND_REBOOT_SCRIPT_NAME = "Check if Linux Reboot is Required and Reboot if Needed";
    public static final String LINUX_CHECK_AND_REBOOT_FILE = "linux_check_and_reboot.sh";
	public static final String LINUX_CHECK_AND_REBOOT_TASK_NAME = "Check if Linux Reboot is Required and Reboot if Needed";
    /**
     * As with the Linux constants, the Windows script name and task name hold the same text and
     * only the file extension differs.
     */
    public static final String WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME = "Check if Windows Reboot is Required and Reboot if Needed";
    public static final String WINDOWS_CHECK_AND_REBOOT_FILE = "windows_check_and_reboot.ps1";
    public static final String WINDOWS_CHECK_AND_REBOOT_TASK_NAME = "Check if Windows Reboot is Required and Reboot if Needed";
    /**
     * Meant for String.format with one file name, so LINUX_CHECK_AND_REBOOT_FILE gives
     * "resource::linux_check_and_reboot.sh".
     */
    public static final String BUILT_IN_PATH_FORMAT = "resource::%s";

	AutomationTaskActivityService getAutomationTaskActivityService();

	AutomationTask getAutomationTaskByNameAndBuiltInScriptFile(String taskName, String scriptFileName);

	AutomationTask getAutomationTaskByNameAndBuiltInScriptName(String taskName, String scriptName);

	/**
	 * The overloads below differ only in whether they take a scriptFilePath and a Consumer
	 * that receives the AutomationScript being built.
	 */
	AutomationTask createAutomationTask(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
										AutomationScriptType scriptType, List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog);

	AutomationTask createAutomationTask(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
										AutomationScriptType scriptType, List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog,
										Consumer<AutomationScript> consumer);

	/**
	 * Here scriptFilePath comes right after scriptFileName and before scriptType, so a positional
	 * call must keep that order.
	 */
	AutomationTask createAutomationTask(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
										String scriptFilePath, AutomationScriptType scriptType, List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog);

	AutomationTask createAutomationTask(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
										String scriptFilePath, AutomationScriptType scriptType, List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog,
										Consumer<AutomationScript> consumer);

	/**
	 * Takes an AutomationScript that is already built, plus a scriptFile, in place of the separate
	 * script name, description and type arguments.
	 */
	AutomationTask createAutomationTask(String taskName, String taskDescription, AutomationScript scriptObject, String scriptFile,
										List<OsName> osList, boolean shouldLog);

	/**
	 * Unlike the previous overload, this one takes an explicit setRebootSuspension flag.
	 */
	AutomationTask createAutomationTask(String taskName, String taskDescription, AutomationScript scriptObject, String scriptFile,
										List<OsName> osList, boolean shouldLog, boolean setRebootSuspension);

	/**
	 * The PowerShell variants take no scriptType or osList argument.
	 */
	AutomationTask createAutomationTaskOfPowershellType(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
														List<AutomationScriptParameter> params, boolean shouldLog);

	AutomationTask createAutomationTaskOfPowershellType(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
														List<AutomationScriptParameter> params, boolean shouldLog, Consumer<AutomationScript> consumer);

	/**
	 * The only PowerShell variant with a scriptPath argument, and it takes no Consumer.
	 */
	AutomationTask createAutomationTaskOfPowershellType(String taskName, String taskDescription, String scriptName, String scriptDescription, String scriptFileName,
														String scriptPath, List<AutomationScriptParameter> params, boolean shouldLog);

	/**
	 * Each overload adds one argument to the one before it: skipIfPending, then a watchdog config,
	 * then a callback for each created AgentTaskItem.
	 */
	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener consumer, List<Long> serverIds);

	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener consumer, List<Long> serverIds, boolean skipIfPending);

	/**
	 * The watchdog config carries failUnfinishedUnconditionally and completionTimeout, both fixed
	 * by its constructor. It may also carry a timeoutNotifier, set through a setter that returns
	 * the same config so calls can be chained.
	 */
	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener consumer, List<Long> serverIds, boolean skipIfPending, AutomationTaskWatchDogTaskConfig watchDogTaskConfig);

	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener consumer, List<Long> serverIds,
										 boolean skipIfPending, AutomationTaskWatchDogTaskConfig watchDogTaskConfig, Consumer<AgentTaskItem> onTaskItemCreated);

	/**
	 * Maps a script type to the task type used by AutomationTask.
	 */
	AutomationTaskType convertType(AutomationScriptType type);

	/**
	 * The three flags are passed separately, so callers must say whether the script is updated
	 * first, whether arrays are skipped, and whether the change is logged.
	 */
	AutomationTask updateAutomationTask(AutomationTask task, boolean updateScript, boolean skipArrays, boolean shouldLog);

	/**
	 * Builds only the AutomationScript, with no task around it.
	 */
	AutomationScript createAutomationScript(String scriptName, String scriptDescription, String scriptFile, AutomationScriptType scriptType,
											List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog);

	AutomationScript createAutomationScript(String scriptName, String scriptDescription, String scriptFile, AutomationScriptType scriptType,
											List<AutomationScriptParameter> params, List<OsName> osList, boolean shouldLog, Consumer<AutomationScript> consumer);

	/**
	 * Builds a task from a command name run as the execution command rather than from a script file.
	 */
	AutomationTask createAutomationTaskForCommand(String taskName, String taskDescription, String commandName,
												  String osNames, List<AutomationScriptParameter> params,
												  List<AutomationScriptExitCode> exitCodes, boolean setRebootSuspension);

	/**
	 * Takes a script file and returns an AutomationScriptFile.
	 */
	AutomationScriptFile update(AutomationScriptFile file);

    /**
     * This overload puts shouldLog before the script and takes an executionCommand, so its
     * arguments are not in the same order as the other createAutomationTask overloads.
     */
    AutomationTask createAutomationTask(String taskName, String taskDescription, boolean shouldLog, AutomationScript automationScript, String executionCommand,
			boolean setRebootSuspension);

	/**
	 * Returns the parameter list of the given script.
	 */
	public List<AutomationScriptParameter> getScriptParameters(AutomationScript script);

	/**
	 * Looks up an endpoint server by the ID of an agent task item.
	 */
	public EndpointServer getEndpointServerByTaskItemId(Long taskItemId);
}
