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

	/**
	 * The string values, not the constant names, are the parameter names, so keep each value
	 * exactly as spelled when renaming a constant.
	 */
	public static final String MAINTENANCE_WINDOW_START_PARAMETER_NAME = "maintenenceStart";
	public static final String MAINTENANCE_WINDOW_END_PARAMETER_NAME = "maintenanceEnd";
	public static final String CORE_SERVER_IP_PARAMETER_NAME = "coreServerIp";
	public static final String BULK_INSTALL_LINUX_ENABLED_PARAMETER_NAME = "bulkInstallEnabled";
	public static final String COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME = "execute patch installation for single computer";
    /**
     * The reboot script name and task name hold equal text but are separate constants, so changing
     * one does not change the other.
     */
    public static final String LINUX_CHECK_AND_REBOOT_SCRIPT_NAME = "Check if Linux Reboot is Required and Reboot if Needed";
    public static final String LINUX_CHECK_AND_REBOOT_FILE = "linux_check_and_reboot.sh";
	public static final String LINUX_CHECK_AND_REBOOT_TASK_NAME = "Check if Linux Reboot is Required and Reboot if Needed";
    public static final String WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME = "Check if Windows Reboot is Required and Reboot if Needed";
    public static final String WINDOWS_CHECK_AND_REBOOT_FILE = "windows_check_and_reboot.ps1";
    public static final String WINDOWS_CHECK_AND_REBOOT_TASK_NAME = "Check if Windows Reboot is Required and Reboot if Needed";
    /**
     * A String.format pattern: formatting it with LINUX_CHECK_AND_REBOOT_FILE gives
     * "resource::linux_check_and_reboot.sh".
     */
    public static final String BUILT_IN_PATH_FORMAT = "resource::%s";

	AutomationTaskActivityService getAutomationTaskActivityService();

	/**
	 * Looks a task up by its task name together with its built-in script file name, for example
	 * the *_FILE constants above.
	 */
	AutomationTask getAutomationTaskByNameAndBuiltInScriptFile(String taskName, String scriptFileName);

	/**
	 * Same lookup, but keyed by script name, for example the *_SCRIPT_NAME constants above.
	 */
	AutomationTask getAutomationTaskByNameAndBuiltInScriptName(String taskName, String scriptName);

	/**
	 * The overloads below differ only in whether they take inline scriptContent and a Consumer
	 * that receives the AutomationScript being built.
	 */
	AutomationTask createAutomationTask(String name, String description, String scriptName, String scriptFileName, String scriptId,
										AutomationScriptType type, List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal);

	AutomationTask createAutomationTask(String name, String description, String scriptName, String scriptFileName, String scriptId,
										AutomationScriptType type, List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal,
										Consumer<AutomationScript> scriptConsumer);

	AutomationTask createAutomationTask(String name, String description, String scriptName, String scriptFileName, String scriptId,
										String scriptContent, AutomationScriptType type, List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal);

	AutomationTask createAutomationTask(String name, String description, String scriptName, String scriptFileName, String scriptId,
										String scriptContent, AutomationScriptType type, List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal,
										Consumer<AutomationScript> scriptConsumer);

	AutomationTask createAutomationTask(String name, String description, AutomationScript script, String scriptId,
										List<OsName> osList, boolean internal);

	/**
	 * Unlike the previous overload, this one takes an explicit addScript flag.
	 */
	AutomationTask createAutomationTask(String name, String description, AutomationScript script, String scriptId,
										List<OsName> osList, boolean internal, boolean addScript);

	AutomationTask createAutomationTaskOfPowershellType(String name, String description, String scriptName, String scriptFileName, String scriptId,
														List<AutomationScriptParameter> parameters, boolean internal);

	AutomationTask createAutomationTaskOfPowershellType(String name, String description, String scriptName, String scriptFileName, String scriptId,
														List<AutomationScriptParameter> parameters, boolean internal, Consumer<AutomationScript> scriptConsumer);

	AutomationTask createAutomationTaskOfPowershellType(String name, String description, String scriptName, String scriptFileName, String scriptId,
														String scriptContent, List<AutomationScriptParameter> parameters, boolean internal);

	/**
	 * Each overload adds one argument to the one before it: failCritical, then a watchdog config,
	 * then a callback for duplicate scheduled AgentTaskItems.
	 */
	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener callback, List<Long> taskItemIds);

	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener callback, List<Long> taskItemIds, boolean failCritical);

	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener callback, List<Long> taskItemIds, boolean failCritical, AutomationTaskWatchDogTaskConfig watchDogConfig);

	Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener callback, List<Long> taskItemIds,
										 boolean failCritical, AutomationTaskWatchDogTaskConfig watchDogConfig, Consumer<AgentTaskItem> duplicateScheduledItemCallback);

	AutomationTaskType convertType(AutomationScriptType type);

	/**
	 * The three flags are passed separately, so callers must say whether the task is internal,
	 * whether storage is written even when not required, and whether the script comes from an
	 * embedded resource.
	 */
	AutomationTask updateAutomationTask(AutomationTask task, boolean internal, boolean forceStorageWrite, boolean fromEmbeddedResource);

	AutomationScript createAutomationScript(String scriptId, String scriptName, String scriptFileName, AutomationScriptType type,
											List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal);

	AutomationScript createAutomationScript(String scriptId, String scriptName, String scriptFileName, AutomationScriptType type,
											List<AutomationScriptParameter> parameters, List<OsName> osList, boolean internal, Consumer<AutomationScript> scriptConsumer);

	/**
	 * Builds a task from a command file and an argument template rather than from a named script.
	 */
	AutomationTask createAutomationTaskForCommand(String commandTypeId, String commandFile, String commandArgsTemplate,
												  String commandResultType, List<AutomationScriptParameter> parameters,
												  List<AutomationScriptExitCode> exitCodes, boolean internal);

	AutomationScriptFile update(AutomationScriptFile file);

    AutomationTask createAutomationTask(String name, String description, boolean toRunWithCriticalData, AutomationScript script, String scriptFileName,
			boolean requiredByTaskTemplate);

	public List<AutomationScriptParameter> getScriptParameters(AutomationScript script);

	public EndpointServer getEndpointServerByTaskItemId(Long taskItemId);
}
