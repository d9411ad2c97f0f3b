/*
 * Makes sure at startup that every operating system listed in SupportedOsForMgmt has a built-in
 * "collect endpoint updates" automation script and task, and brings existing ones in line with
 * current settings. After construction, init passes createOrInit to the transactional executor,
 * which runs createOrInitUpdateStatusTask once per enum value as the system user. That method
 * either creates a script file, script and task, or repairs a found task. Repair adds missing
 * script parameters, task parameter values and OS entries, then resets the execution command and
 * every parameter value. The resulting task is stored on its enum constant through setTask, so the
 * enum constants carry this state. isFullySupported separately checks an OS name against the
 * enum's OS types.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.services.AutomationScriptFileService;
import com.branovia.automation.tasks.services.AutomationScriptService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.event.AsyncContext;
import com.branovia.os.OsName;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SupportedOsForMgmtHelper {

    /**
     * readByNameLike uses this name to look up existing tasks. New tasks are named with it plus "
     * - " and the OS label, for example "Collect endpoint updates - <label>".
     */
    public static final String AUTOMATION_TASK_NAME = "Collect endpoint updates";
    private static final String AUTOMATION_SCRIPT_NAME = "Fetch endpoint updates";
    /**
     * These four names are the keys for both script parameters and task parameter values, and each
     * one matches an @ placeholder in EXECUTION_COMMAND.
     */
    private static final String FORCE_RUN_PARAM = "ForceRun";
    private static final String OS_PRE_DOWNLOAD_UPDATES_PARAM = "OsPreDownloadUpdates";
    private static final String UNIX_USE_SUBSCRIPTION_PARAM = "UnixUseSubscription";
    private static final String UNIX_CRON_PARAM = "CronExpression";
    /**
     * ForceRun is written with this value on every startup pass, for new tasks and repaired tasks
     * alike.
     */
    private static final String FORCE_RUN_PARAM_VALUE = "false";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String EXECUTION_COMMAND = "./@file @ForceRun @OsPreDownloadUpdates @UnixUseSubscription @CronExpression";

    @Autowired private AsyncContext asyncContext;
    @Autowired private AutomationTaskService automationTaskService;
    @Autowired private AutomationScriptService automationScriptService;
    @Autowired private AutomationScriptFileService automationScriptFileService;
    @Autowired private BranoviaProperties properties;
    @Autowired
    protected TransactionalExecutor executor;

    @PostConstruct
    void init() {
        // A single executor call covers the whole pass over all enum values.
        executor.execute(this::createOrInit);
    }

    private void createOrInit() {
        for (final SupportedOsForMgmt dist : SupportedOsForMgmt.values()) {
            // Each OS is handled in enum declaration order, with every call run as the system
            // user.
            asyncContext.runAsSystemUser(() -> createOrInitUpdateStatusTask(dist));
        }
    }

    /**
     * True as soon as osName is of the OS type of any supported entry, and false when none match.
     */
    public boolean isFullySupported(final OsName osName) {
        return Arrays.stream(SupportedOsForMgmt.values()).anyMatch(supportedOsForMgmt -> osName.isOfOsType(supportedOsForMgmt.getOsName()));
    }

    private void createOrInitUpdateStatusTask(final SupportedOsForMgmt osForMgmt) {
        final String scriptName = osForMgmt.getScriptName();
        // Picks the first task found by name whose script file name equals this OS's script name.
        // Tasks that have no script or no file are skipped.
        AutomationTask task = automationTaskService.readByNameLike(AUTOMATION_TASK_NAME).stream()
                .filter(t -> t.getScript() != null && t.getScript().getFile() != null && t.getScript().getFile().getName().equals(scriptName))
                .findFirst().orElse(null);
        if (task == null) {
            logger.info("Create script and task for retrieving endpoint updates for " + osForMgmt.name());
            // The file's second argument is "resource::" plus the script name, so "x.sh" gives
            // "resource::x.sh". The new file's id then feeds the script built next.
            final long scriptFileId = automationScriptFileService
                    .create(scriptName, String.format("resource::%s", scriptName)).getId();
            AutomationScript automationScript = buildUpdateAutomationScript(scriptFileId, osForMgmt);
            // The saved script is what the task is built from, so the task's parameter values
            // point at the saved script's parameters.
            automationScript = automationScriptService.create(automationScript, false);
            final AutomationTask automationTask = buildUpdateAutomationTask(automationScript, osForMgmt);
            task = automationTaskService.create(automationTask, false);
        } else {
            final AutomationScript script = task.getScript();
            if (script != null) {
                // With persist true, any missing parameters are inserted into the script's own
                // list and returned. The list that persistParameters returns replaces them for the
                // steps below.
                List<AutomationScriptParameter> paramsToPersist = setScriptParameters(script, true);
                paramsToPersist = automationScriptService.persistParameters(paramsToPersist);
                if (!EXECUTION_COMMAND.equals(task.getExecutionCommand())) {
                    task.setExecutionCommand(EXECUTION_COMMAND);
                }
                // For each newly persisted parameter, the persisted instance overwrites its fixed
                // slot (0 to 3) in the script list, and a task value is built from it. Values are
                // appended to the task's existing list, or to a new one when the task had none.
                if (paramsToPersist != null && !paramsToPersist.isEmpty()) {
                    List<AutomationTaskParameterValue> values = task.getParameters();
                    if (values == null) {
                        values = new ArrayList<>(paramsToPersist.size());
                    }
                    for (final AutomationScriptParameter param : paramsToPersist) {
                        if (FORCE_RUN_PARAM.equals(param.getName())) {
                            script.getParameters().set(0, param);
                            values.add(createForceRunParamValue(script));
                        } else if (OS_PRE_DOWNLOAD_UPDATES_PARAM.equals(param.getName())) {
                            script.getParameters().set(1, param);
                            values.add(createPreDownloadParamValue(script));
                        } else if (UNIX_USE_SUBSCRIPTION_PARAM.equals(param.getName())) {
                            script.getParameters().set(2, param);
                            values.add(createUnixUseSubscriptionParamValue(script));
                        } else if (UNIX_CRON_PARAM.equals(param.getName())) {
                            script.getParameters().set(3, param);
                            values.add(createCronExpressionParamValue(script, osForMgmt));
                        }
                    }
                    task.setParameters(values);
                }

                // The OS list is copied into a new list one longer when this OS's enum name is
                // missing, so the script also covers this OS.
                final List<String> osList = script.getOsList();
                final String candidate = osForMgmt.getOsName().name();
                if (!osList.contains(candidate)) {
                    final List<String> newOSList = new ArrayList<>(osList.size() + 1);
                    newOSList.addAll(osList);
                    newOSList.add(candidate);
                    script.setOsList(newOSList);
                }
                task.setScript(script);

                // Adds a value for any of the four parameters the task still lacks, whether or not
                // that parameter was just persisted.
                AutomationTaskParameterValue paramValue = task.getParameterValueByName(FORCE_RUN_PARAM);
                if (paramValue == null) {
                    task.addParameterValue(createForceRunParamValue(script));
                }
                paramValue = task.getParameterValueByName(OS_PRE_DOWNLOAD_UPDATES_PARAM);
                if (paramValue == null) {
                    task.addParameterValue(createPreDownloadParamValue(script));
                }
                paramValue = task.getParameterValueByName(UNIX_USE_SUBSCRIPTION_PARAM);
                if (paramValue == null) {
                    task.addParameterValue(createUnixUseSubscriptionParamValue(script));
                }
                paramValue = task.getParameterValueByName(UNIX_CRON_PARAM);
                if (paramValue == null) {
                    task.addParameterValue(createCronExpressionParamValue(script, osForMgmt));
                }
            }

            // This runs even when the task has no script. Each value is compared with its expected
            // string and updated only when different: ForceRun gets "false", and the two
            // properties go through String.valueOf, so true becomes "true".
            String value = task.getValue(FORCE_RUN_PARAM);
            if (!FORCE_RUN_PARAM_VALUE.equals(value)) {
                task.updateValue(FORCE_RUN_PARAM, FORCE_RUN_PARAM_VALUE);
            }

            value = task.getValue(OS_PRE_DOWNLOAD_UPDATES_PARAM);
            String propertyValue = String.valueOf(properties.getOsPreDownloadUpdates());
            if (!propertyValue.equals(value)) {
                task.updateValue(OS_PRE_DOWNLOAD_UPDATES_PARAM, propertyValue);
            }

            value = task.getValue(UNIX_USE_SUBSCRIPTION_PARAM);
            propertyValue = String.valueOf(properties.getUnixUseSubscriptions());
            if (!propertyValue.equals(value)) {
                task.updateValue(UNIX_USE_SUBSCRIPTION_PARAM, propertyValue);
            }

            value = task.getValue(UNIX_CRON_PARAM);
            // The expected cron value is the quoted form, matching what new tasks store, so an
            // unchanged setting causes no update.
            propertyValue = getCronExpression(osForMgmt);
            if (!propertyValue.equals(value)) {
                task.updateValue(UNIX_CRON_PARAM, propertyValue);
            }
        }
        // The created or repaired task is kept on the enum constant for this OS.
        osForMgmt.setTask(task);
    }

    private String getTaskName(final String name, final SupportedOsForMgmt osForMgmt) {
        return name + " - " + getOsName(osForMgmt);
    }

    /**
     * The timeout of 3600 seconds is one hour. The four values follow slot order, and each create
     * helper returns null if the script lacks that parameter.
     */
    private AutomationTask buildUpdateAutomationTask(final AutomationScript automationScript, final SupportedOsForMgmt osForMgmt) {
        return new AutomationTask()
                .setScript(automationScript)
                .setName(getTaskName(AUTOMATION_TASK_NAME, osForMgmt))
                .setDescription("Get updates list from Endpoint")
                .setTimeOutSec(3600)
                .setType(convertType(osForMgmt.getScriptType()))
                .setExecutionCommand(EXECUTION_COMMAND)
                .setParameters(
                        Arrays.asList(
                                createForceRunParamValue(automationScript),
                                createPreDownloadParamValue(automationScript),
                                createUnixUseSubscriptionParamValue(automationScript),
                                createCronExpressionParamValue(automationScript, osForMgmt)
                        )
                );
    }
    /**
     * A null script type maps to CMD. Otherwise the result is the task type with the same constant
     * name, or null after logging when no such constant exists.
     */
    private AutomationTaskType convertType(final AutomationScriptType scriptType) {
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
     * Each create helper looks up its parameter by name on the given script and returns null when
     * it is absent. The value is read from properties at call time.
     */
    private AutomationTaskParameterValue createPreDownloadParamValue(final AutomationScript automationScript) {
        final Optional<AutomationScriptParameter> par = findParameter(automationScript.getParameters(), OS_PRE_DOWNLOAD_UPDATES_PARAM);
        return par.map(automationScriptParameter -> new AutomationTaskParameterValue()
                .setParameter(automationScriptParameter)
                .setValue(String.valueOf(properties.getOsPreDownloadUpdates()))).orElse(null);
    }

    private AutomationTaskParameterValue createUnixUseSubscriptionParamValue(final AutomationScript automationScript) {
        final Optional<AutomationScriptParameter> par = findParameter(automationScript.getParameters(), UNIX_USE_SUBSCRIPTION_PARAM);
        return par.map(automationScriptParameter -> new AutomationTaskParameterValue()
                .setParameter(automationScriptParameter)
                .setValue(String.valueOf(properties.getUnixUseSubscriptions()))).orElse(null);

    }

    private AutomationTaskParameterValue createForceRunParamValue(final AutomationScript automationScript) {
        final Optional<AutomationScriptParameter> par = findParameter(automationScript.getParameters(), FORCE_RUN_PARAM);
        return par.map(automationScriptParameter -> new AutomationTaskParameterValue()
                .setParameter(automationScriptParameter)
                .setValue(FORCE_RUN_PARAM_VALUE)).orElse(null);
    }

    private AutomationTaskParameterValue createCronExpressionParamValue(final AutomationScript automationScript, final SupportedOsForMgmt osForMgmt) {
        final Optional<AutomationScriptParameter> par = findParameter(automationScript.getParameters(), UNIX_CRON_PARAM);
        return par.map(automationScriptParameter -> new AutomationTaskParameterValue()
                .setParameter(automationScriptParameter)
                .setValue(getCronExpression(osForMgmt))).orElse(null);
    }

    /**
     * Solaris, AIX and Windows each have their own property, and any other family falls back to
     * the Linux one. The result is wrapped in double quotes, so 0 2 * * * is returned as "0 2 * *
     * *".
     */
    private String getCronExpression(final SupportedOsForMgmt osForMgmt) {
        String cronExpression;
        switch (osForMgmt.getOsFamily()) {
            case SOLARIS:
                cronExpression = properties.getUpdateScanSolarisCronExpression();
                break;
            case AIX:
                cronExpression = properties.getUpdateScanAixCronExpression();
                break;
            case WINDOWS:
                cronExpression = properties.getUpdateScanWindowsCronExpression();
                break;
            default:
                cronExpression = properties.getUpdateScanLinuxCronExpression();
        }
        return "\"" + cronExpression + "\"";
    }

    private AutomationScript buildUpdateAutomationScript(final long scriptFileId, final SupportedOsForMgmt osForMgmt) {
        // The label comes from getOsName, so the script name reads "Fetch endpoint updates,
        // <label>".
        final String osName = getOsName(osForMgmt);
        final AutomationScript script = new AutomationScript()
                .setName(AUTOMATION_SCRIPT_NAME + ", " + osName)
                .setFile(automationScriptFileService.read(scriptFileId))
                .setDescription("List endpoint updates")
                .setCategory("Internal Script")
                .setType(osForMgmt.getScriptType())
                .setOsList(osForMgmt.getOsName().name())
                .setBuiltIn(true)
                .setActive(true);
        // Two exit codes are appended to the list the script returns: 0 means success and 95 marks
        // an unsupported OS as a failure.
        final List<AutomationScriptExitCode> exitCodes = script.getExitCodes();
        exitCodes.add(new AutomationScriptExitCode()
                .setCode(0)
                .setSuccess(true)
                .setDescription("No errors"));
        exitCodes.add(new AutomationScriptExitCode().setCode(95)
                .setSuccess(false)
                .setDescription("Unsupported OS"));
        // With persist false, the script gets the four fresh parameters as its list and nothing is
        // returned.
        setScriptParameters(script, false);
        return script;
    }

    private String getOsName(final SupportedOsForMgmt osForMgmt) {
        // Ubuntu and Debian use the OS display name with " (Undefined)" removed, so "X
        // (Undefined)" becomes "X". Every other entry uses its family's camelCaseName.
        return SupportedOsForMgmt.LINUX_UBUNTU != osForMgmt && SupportedOsForMgmt.LINUX_DEBIAN != osForMgmt ?
                osForMgmt.getOsFamily().camelCaseName() : osForMgmt.getOsName().getName().replace(" (Undefined)", "");
    }

    // Returns the parameters that still have to be persisted; null when persist is false.
    private List<AutomationScriptParameter> setScriptParameters(AutomationScript script, final boolean persist) {
        // All four parameters are built on every call and tagged with script.getId(). The capacity
        // of 3 is only a starting size, and the list grows to four.
        final List<AutomationScriptParameter> scriptParams = new ArrayList<>(3);
        scriptParams.add(new AutomationScriptParameter()
                .setDescription("Force run")
                .setName(FORCE_RUN_PARAM)
                .setScriptId(script.getId())
                .setRequired(true)
                .setType("String"));
        scriptParams.add(new AutomationScriptParameter()
                .setDescription("Pre-download updates")
                .setName(OS_PRE_DOWNLOAD_UPDATES_PARAM)
                .setScriptId(script.getId())
                .setRequired(true)
                .setType("String"));
        scriptParams.add(new AutomationScriptParameter()
                .setDescription("Unix use subscription")
                .setName(UNIX_USE_SUBSCRIPTION_PARAM)
                .setScriptId(script.getId())
                .setRequired(true)
                .setType("String"));
        scriptParams.add(new AutomationScriptParameter()
                .setDescription("Unix cron expression")
                .setName(UNIX_CRON_PARAM)
                .setScriptId(script.getId())
                .setRequired(true)
                .setType("String"));

        // Only when persisting is each of the four parameters matched by name against the script's
        // current list. A missing one is queued for persistence and written into its fixed slot: 0
        // ForceRun, 1 OsPreDownloadUpdates, 2 UnixUseSubscription, 3 CronExpression. It is
        // inserted at that index, so what sits there shifts up by one.
        List<AutomationScriptParameter> toPersist = null;
        if (persist) {
            toPersist = new ArrayList<>(scriptParams.size());
            List<AutomationScriptParameter> existingParameters = script.getParameters();
            // With no current parameters, all four are queued and the script's list is replaced by
            // the fresh one.
            if (existingParameters == null || existingParameters.isEmpty()) {
                toPersist.addAll(scriptParams);
                script.setParameters(scriptParams);
            } else {
                Optional<AutomationScriptParameter> par = findParameter(existingParameters, FORCE_RUN_PARAM);
                if (!par.isPresent()) {
                    final AutomationScriptParameter parameter = scriptParams.get(0);
                    toPersist.add(parameter);
                    // The parameters before each slot are present by then, so each index is in range.
                    existingParameters.add(0, parameter);
                }
                par = findParameter(existingParameters, OS_PRE_DOWNLOAD_UPDATES_PARAM);
                if (!par.isPresent()) {
                    final AutomationScriptParameter parameter = scriptParams.get(1);
                    toPersist.add(parameter);
                    existingParameters.add(1, parameter);
                }
                par = findParameter(existingParameters, UNIX_USE_SUBSCRIPTION_PARAM);
                if (!par.isPresent()) {
                    final AutomationScriptParameter parameter = scriptParams.get(2);
                    toPersist.add(parameter);
                    existingParameters.add(2, parameter);
                }
                par = findParameter(existingParameters, UNIX_CRON_PARAM);
                if (!par.isPresent()) {
                    final AutomationScriptParameter parameter = scriptParams.get(3);
                    toPersist.add(parameter);
                    existingParameters.add(3, parameter);
                }

            }
        } else {
            script.setParameters(scriptParams);
        }

        return toPersist;
    }

    private Optional<AutomationScriptParameter> findParameter(final List<AutomationScriptParameter> parameters, final String name) {
        // Returns the first parameter whose name equals the given one, or an empty Optional when
        // there is none.
        return parameters.stream().filter(param -> param.getName().equals(name)).findFirst();
    }
}
