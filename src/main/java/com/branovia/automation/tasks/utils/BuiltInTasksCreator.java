/*
 * Makes sure a fixed set of built-in automation scripts, tasks and one Windows reboot workflow
 * exist in the store, running once at bean start-up as the system user. The init hook passes a
 * single sequence of steps to the executor. Each step looks up its entry by script name, by task
 * name plus script name, or by task name plus script file, and asks the task helper to create it
 * only when that lookup finds nothing. A few steps also bring existing entries up to date: install
 * tasks get their script file entry refreshed from configured locations, Linux tasks get their OS
 * list reset, and tasks lacking a newer parameter get it added. Small factory methods build a
 * fresh parameter list, or an exit-code consumer, for each script that is created.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.BuiltInAutomationScript;
import com.branovia.automation.tasks.services.AutomationScriptService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.event.AsyncContext;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.SupportedOsForMgmt;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.shared.BranoviaExitCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.branovia.automation.tasks.entities.AutomationScriptCategory.GENERAL;
import static com.branovia.automation.tasks.entities.AutomationScriptCategory.INTERNAL_SCRIPT;
import static com.branovia.automation.tasks.entities.AutomationScriptCategory.REBOOT;
import static com.branovia.automation.tasks.entities.AutomationScriptType.BAT;
import static com.branovia.automation.tasks.entities.AutomationScriptType.PS1;
import static com.branovia.automation.tasks.entities.AutomationScriptType.SH;
import static com.branovia.os.OsName.ALL_AIX;
import static com.branovia.os.OsName.ALL_LINUX;
import static com.branovia.os.OsName.ALL_SOLARIS;
import static com.branovia.os.OsName.ALL_WINDOWS;
import static com.branovia.os.OsName.LINUX_ALMA;
import static com.branovia.os.OsName.LINUX_ORACLE;
import static com.branovia.os.OsName.LINUX_RED_HAT_ENTERPRISE;
import static com.branovia.os.OsName.LINUX_ROCKY;
import static com.branovia.os.OsName.LINUX_SUSE;
import static com.branovia.os.OsName.LINUX_UBUNTU;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Registers the built-in automation scripts, tasks and the Windows reboot workflow at startup,
 * creating only what is missing and bringing selected existing entries up to date.
 */
@Component("builtInTasksCreator")
public class BuiltInTasksCreator {
    /**
     * Every patch-install task shares this one task name, so lookups pair it with the per-OS
     * script name to tell them apart.
     */
    private static final String COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME               = "execute patch installation for single computer";
    /**
     * Shared by every patch-install task for every OS, so only the formatted script name tells the
     * tasks apart in the store.
     */
    private static final String COMPUTER_EXECUTE_PATCH_INSTALL_TASK_DESCRIPTION        = "Run script that installs patches";
    /**
     * Filled with an OS label. For example, "Windows (WSUS)" gives "execute patch installation for
     * single Windows (WSUS) computer". That formatted string is the key used to find an existing
     * install task, so changing the template or a label creates new tasks next to the old ones.
     */
    private static final String COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_NAME              = "execute patch installation for single %s computer";
    /**
     * Used as the script description for all six install tasks: Windows, Windows (WSUS), Linux,
     * Ubuntu, Debian, Solaris and AIX share it.
     */
    private static final String COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_DESCRIPTION       = "Run commands that install patches";

    /**
     * Formatted only with "Linux", "Solaris" or "AIX", giving for example "Reboot Solaris
     * computer". Windows uses its own fixed name instead.
     */
    private static final String REBOOT_TASK_NAME                                        = "Reboot %s computer";
    /**
     * Gives the script name for the three non-Windows reboot tasks, for example "Execute reboot
     * for AIX computer". Reboot tasks are found by task name plus file, so this text is not part
     * of any lookup.
     */
    private static final String REBOOT_SCRIPT_NAME                                      = "Execute reboot for %s computer";
    /**
     * One description shared by the Linux, AIX and Solaris reboot scripts and their tasks.
     */
    private static final String REBOOT_SCRIPT_AND_TASK_DESCRIPTION                      = "Execute reboot for computer";
    /**
     * Serves as the Windows reboot task name, its script name and the name of the workflow that
     * createWindowsRebootWorkflow builds.
     */
    private static final String WINDOWS_REBOOT_TASK_AND_SCRIPT_NAME                     = "Execute reboot for Windows computer";
    /**
     * Same text as the name; it is set as the description of the Windows task, its script and the
     * workflow.
     */
    private static final String WINDOWS_REBOOT_TASK_AND_SCRIPT_DESC                     = "Execute reboot for Windows computer";
    /**
     * The reboot file names below, paired with the task names, are the lookup keys in
     * createRebootTasks. Changing one makes the next start create a second reboot task.
     */
    private static final String REBOOT_SCRIPT_LINUX                                     = "reboot_linux.sh";
    private static final String REBOOT_SCRIPT_SOLARIS                                   = "reboot_solaris.sh";
    private static final String REBOOT_SCRIPT_WINDOWS                                   = "reboot_windows.ps1";
    private static final String REBOOT_SCRIPT_AIX                                       = "reboot_aix.sh";

    /**
     * Task name and file check_epoch_updates.sh together form the createTask lookup key for the
     * CentOS epoch task.
     */
    private static final String CHECK_EPOCH_UPDATES_CENTOS_TASK_NAME                   = "Check epoch of patch for centos";
    private static final String CHECK_EPOCH_UPDATES_CENTOS_TASK_DESCRIPTION             = "Check epoch of patch for centos";
    private static final String CHECK_EPOCH_UPDATES_SCRIPT_CENTOS                       = "check_epoch_updates.sh";
    private static final String CHECK_EPOCH_UPDATES_CENTOS_SCRIPT_NAME                  = "Execute check epoch for centos computer";
    private static final String CHECK_EPOCH_UPDATES_CENTOS_SCRIPT_DESCRIPTION           = "Execute check epoch for centos computer";

    /**
     * File names for the five Windows and Linux tasks made in createEndpointReadinessTasks; each
     * is half of its task's createTask lookup key.
     */
    private static final String EPR_WSUS_CHECK_EP_EXISTS_IN_SEVERAL_GROUPS              = "exists-in-more-than-two-groups.ps1";
    private static final String EPR_WSUS_CHECK_INACTIVE_EP                              = "wsus-24-hours.ps1";
    private static final String EPR_MASTER_SCRIPT_WINDOWS                               = "windows-master-script.ps1";
    private static final String EPR_MASTER_SCRIPT_LINUX                                 = "linux_master_script.sh";
    private static final String EPR_CHEK_PS_EXECUTION_POLICY                            = "check-ps-execution-policy.bat";

    /**
     * Script names and descriptions below only shape newly created scripts. Editing them later
     * does not change scripts that already exist, since createTask matches on task name and file.
     */
    private static final String EPR_CHECK_EP_IN_SEVERAL_GROUPS_SCRIPT_NAME              = "Check if Windows EP is in more than one group";
    private static final String EPR_CHECK_EP_IN_SEVERAL_GROUPS_SCRIPT_DESCRIPTION       = "Check if Windows EP is in more than one group in WSUS";
    private static final String EPR_CHECK_EP_WSUS_COMMUNICATION_SCRIPT_NAME             = "24 Hour Endpoint Communication";
    private static final String EPR_CHECK_EP_WSUS_COMMUNICATION_SCRIPT_DESCRIPTION      = "Returns a list of endpoints that have not communicated with the WSUS machine for the past 24 hour. This script can be run on the primary WSUS.";
    private static final String EPR_MASTER_SCRIPT_WINDOWS_SCRIPT_NAME                   = "Master Script - Windows";
    private static final String EPR_MASTER_SCRIPT_WINDOWS_SCRIPT_DESCRIPTION            = "Master script Windows. Windows 2012 and later";
    private static final String EPR_MASTER_SCRIPT_LINUX_SCRIPT_NAME                     = "Master script - Linux";
    private static final String EPR_MASTER_SCRIPT_LINUX_SCRIPT_DESCRIPTION              = "Master script Linux";
    private static final String EPR_CHECK_PS_EXECUTION_POLICY_SCRIPT_NAME               = "Check PowerShell Execution Policy - Batch";
    private static final String EPR_CHECK_PS_EXECUTION_POLICY_SCRIPT_DESCRIPTION        = "Check PowerShell Execution Policy - Batch";

    /**
     * Task names below are the other half of the createTask key. Renaming one makes the next start
     * create a fresh task and script beside the old pair.
     */
    private static final String EPR_CHECK_EP_IN_SEVERAL_GROUPS_TASK_NAME                = "Check if Windows EP is in more than one group";
    private static final String EPR_CHECK_EP_IN_SEVERAL_GROUPS_TASK_DESCRIPTION         = "Check if Windows EP is in more than one group in WSUS";
    private static final String EPR_CHECK_EP_WSUS_COMMUNICATION_TASK_NAME               = "24 Hour Endpoint Communication";
    private static final String EPR_CHECK_EP_WSUS_COMMUNICATION_TASK_DESCRIPTION        = "Returns a list of endpoints that have not communicated with the WSUS machine for the past 24 hour";
    private static final String EPR_MASTER_SCRIPT_WINDOWS_TASK_NAME                     = "Master Script - Windows";
    private static final String EPR_MASTER_SCRIPT_WINDOWS_TASK_DESCRIPTION              = "Master Script - Windows. Windows 2012 and later";
    private static final String EPR_MASTER_SCRIPT_LINUX_TASK_NAME                       = "Master script Linux";
    private static final String EPR_MASTER_SCRIPT_LINUX_TASK_DESCRIPTION                = "Master script Linux";
    private static final String EPR_CHECK_PS_EXECUTION_POLICY_TASK_NAME                 = "Check PowerShell Execution Policy - Batch";
    private static final String EPR_CHECK_PS_EXECUTION_POLICY_TASK_DESCRIPTION          = "Check PowerShell Execution Policy - Batch";
    /**
     * Formatted six times in createEnd2EndEndpointReadinessTasks, with Linux, AIX, Ubuntu, Debian,
     * Solaris and Windows.
     */
    private static final String READINESS_TASK_NAME                             = "Endpoint readiness for %s endpoint";
    /**
     * One description for all six readiness tasks.
     */
    private static final String READINESS_TASK_DESCRIPTION                =   "Check endpoint readiness for computers";
    /**
     * Formatted with the same six labels and used only as the script-name half of the readiness
     * lookups; the stored script itself comes from a BuiltInAutomationScript definition.
     */
    private static final String READINESS_SCRIPT_NAME           =   "Check endpoint readiness for single %s computer";
    private static final String READINESS_SCRIPT_DESCRIPTION      = "Run commands that check endpoint readiness";

    /**
     * Log-collection names double as their script descriptions; each script is looked up by name
     * alone and created with no task.
     */
    private static final String LOGS_WINDOWS_SCRIPT_NAME           = "Generate and copy windows log files to the given Location";
    private static final String LOGS_SCRIPT_WINDOWS      = "windows-logs.ps1";
    private static final String LOGS_LINUX_SCRIPT_NAME           = "Generate and copy linux log files to the given Location";
    private static final String LOGS_SCRIPT_LINUX      = "linux_logs.sh";
    private static final String LOGS_SOLARIS_SCRIPT_NAME           = "Generate and copy solaris log files to the given Location";
    private static final String LOGS_SCRIPT_SOLARIS      = "solaris_logs.sh";
    /**
     * The Windows reboot-required check uses one text for both the script and the task name.
     */
    private static final String WINDOWS_REBOOT_REQUIRED_SCRIPT_NAME           = "Check if Windows Reboot is Required";
    private static final String WINDOWS_REBOOT_REQUIRED = "windows-reboot-required.ps1";
    private static final String WINDOWS_REBOOT_REQUIRED_TASK_NAME           = "Check if Windows Reboot is Required";
    /**
     * The Linux reboot-required check also uses one text for script and task; its file is
     * linux_check_reboot.sh.
     */
    private static final String LINUX_CHECK_REBOOT_REQUIRED_SCRIPT_NAME           = "Check if Linux Reboot is Required";
    private static final String LINUX_CHECK_REBOOT_REQUIRED_FILE = "linux_check_reboot.sh";
    private static final String LINUX_CHECK_REBOOT_REQUIRED_TASK_NAME           = "Check if Linux Reboot is Required";

    /**
     * One text serves as task name, task description, script name and script description for the
     * WUA check.
     */
    private static final String WINDOWS_CHECK_WUA_SCRIPT_NAME           = "Check for potential Windows Update Agent issues";
    private static final String WINDOWS_CHECK_WUA_SCRIPT_FILE = "check_WUA_search.ps1";
    /**
     * The two command tasks below are found by these names paired with an agent action name, not
     * with a script name or file.
     */
    private static final String NOTIFY_REBOOT_TASK_NAME   = "Interactive reboot";
    private static final String PRE_PATCHING_NOTIFICATION_TASK_NAME = "Windows Patching Notification";
    private static final String NOTIFY_REBOOT_TASK_DESCRIPTION   = "Initiate an interactive Windows reboot using notifications to the user. For Windows desktop only, unsupported on Windows servers";
    private static final String PRE_PATCHING_NOTIFICATION_TASK_DESCRIPTION = "Initiate a Windows Patching notification to the user";

    /**
     * Used for the Linux system status task and script name and for both descriptions.
     */
    private static final String LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME           = "System Status Linux";
    private static final String LINUX_SYSTEM_STATUS_SCRIPT_FILE = "system_status_linux.sh";
    /**
     * Start/stop service names: the Windows and Linux scripts come from createStartStopTasks and
     * the Solaris one from startStopServiceSolarisScriptOnly, all without tasks.
     */
    private static final String LINUX_START_STOP_SERVICE_SCRIPT_NAME = "Start Stop Service Linux";
    private static final String LINUX_START_STOP_SERVICE_SCRIPT_FILE = "start_stop_service_linux.sh";
    private static final String WINDOWS_START_STOP_SERVICE_SCRIPT_NAME = "Start Stop Service Windows";
    private static final String WINDOWS_START_STOP_SCRIPT_FILE  = "start-stop-service-windows.bat";
    private static final String SOLARIS_START_STOP_SERVICE_SCRIPT_NAME = "Start Stop Service Solaris";
    private static final String SOLARIS_START_STOP_SERVICE_SCRIPT_FILE  = "start_stop_service_solaris.sh";
    /**
     * Name of a Linux script-only entry that takes the log-collection parameters.
     */
    private static final String LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_NAME = "Collect System Status Details in a Log File Linux";
    private static final String LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_FILE  = "collect_sys_status_details_in_log.sh";

    /**
     * Windows IPv6 name, reused for all four text arguments of createTask.
     */
    private static final String WINDOWS_DISABLE_IPV6_SCRIPT_AND_TASK_NAME = "Disable IPV6 Windows";
    private static final String WINDOWS_DISABLE_IPV6_SCRIPT_FILE  = "disabling-IPV6.ps1";
    /**
     * The Linux IPv6 task and script share this name; the OS list is narrowed in
     * createLinuxDisableIpv6Task.
     */
    private static final String LINUX_DISABLE_IPV6_SCRIPT_AND_TASK_NAME = "Disable IPv6 and Reboot Linux";
    private static final String LINUX_DISABLE_IPV6_SCRIPT_FILE  = "disable-ipv6-with-reboot-linux.sh";

    private static final String CENTOS_ENABLE_VAULT_REPO_SCRIPT_AND_TASK_NAME = "Enable Vault repository for CentOS 6";
    private static final String CENTOS_ENABLE_VAULT_REPO_SCRIPT_FILE = "centos_enable_vault_repos.sh";

    /**
     * Script-only entry, checked by name; the description differs from the name here.
     */
    private static final String LINUX_PATCH_LOG_ROTATION_SCRIPT_NAME = "Configure updater utility log rotation";
    private static final String LINUX_PATCH_LOG_ROTATION_SCRIPT_DESC = "Configure updater utility log rotation to have 10 files of 10MB";
    private static final String LINUX_PATCH_LOG_ROTATION_SCRIPT_FILE  = "linux_patch_log_rotation.sh";

    /**
     * Text pairs below each feed both the task and the script in a createTask call, so each name
     * is also its script name.
     */
    private static final String WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_NAME = "Advanced WUA reset";
    private static final String WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_DESC = "Resets Windows Update Agent authorization properties for WSUS and other settings";
    private static final String WINDOWS_RESET_UPDATE_SCRIPT_FILE  = "reset-windows-update.ps1";
    private static final String WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_NAME = "Reset WUA Authorization for WSUS (PowerShell)";
    private static final String WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_DESC = "Regenerate Windows Update Agent authorization properties for WSUS (PowerShell)";
    private static final String WINDOWS_REGISTER_TO_WSUS_SCRIPT_FILE  = "register-windows-to-wsus.ps1";
    private static final String WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_NAME = "Check Windows License";
    private static final String WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_DESC = "Check whether a license is missing on a Windows endpoint";
    private static final String WINDOWS_GET_ACTIVATION_SCRIPT_FILE  = "windows-get-activation.ps1";
    /**
     * Name of the WSUS prerequisites script, which is created with no task.
     */
    private static final String WSUS_SETUP_PRE_REQS_SCRIPT_NAME = "Register Windows Endpoint to WSUS";
    private static final String WSUS_SETUP_PRE_REQS_SCRIPT_FILE  = "wsus-setup-pre-reqs.bat";
    /**
     * Task description for the WSUS-less registration task; the matching script gets the name as
     * its description.
     */
    private static final String WSUS_LESS_SETUP_PRE_REQS_TASK_DESC = "Configure WUA on the Windows endpoint to use Microsoft Update (MU) instead of WSUS";
    private static final String WSUS_LESS_SETUP_PRE_REQS_SCRIPT_AND_TASK_NAME = "Register Windows Endpoint to Microsoft Update (WSUS-Less)";
    private static final String WSUS_LESS_SETUP_PRE_REQS_SCRIPT_FILE  = "wsusless-setup-pre-reqs.bat";
    private static final String WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_NAME = "Reset WUA Authorization for WSUS";
    private static final String WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_DESC = "Regenerate Windows Update Agent authorization properties for WSUS (Batch)";
    private static final String WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_FILE  = "windows-update-reset-auth-wsus.bat";

    /**
     * One file backs both AIX scripts; they differ by name and by the default Action value.
     */
    private static final String AIX_PATCH_DOWN_AVAIL_SCRIPT_FILE   = "aix_patch_down_avail.sh";
    private static final String AIX_CHECK_PATCH_AVAIL_SCRIPT_NAME   = "Check if AIX patches are available";
    private static final String AIX_DOWN_PATCH_AVAIL_SCRIPT_NAME  = "Download AIX patches to NIM";

    /**
     * Name, description and file of the push-certificate script; it is created once, checked by
     * name alone.
     */
    private static final String PUSH_CERT_WPP_SCRIPT_NAME   = "Third-party patching certificate Windows";
    private static final String PUSH_CERT_WPP_SCRIPT_DESC  = "Install third-party patching certificate on a Windows endpoint";
    private static final String PUSH_CERT_WPP_SCRIPT_FILE  = "push-cert-wpp.ps1";

    /**
     * Used as both name and description of the WSUS SSL certificate script.
     */
    private static final String WSUS_SSL_CERTIFICATE_SCRIPT_NAME_AND_DESC   = "WSUS SSL certificate";
    private static final String WSUS_SSL_CERTIFICATE_SCRIPT_FILE = "install-wsus-certificate.ps1";

    /**
     * The SUSE upgrade and undo-upgrade tasks each use one text for task name, task description,
     * script name and script description.
     */
    private static final String SUSE_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC   = "SUSE Upgrade Service Pack";
    private static final String SUSE_UPGRADE_SP_SCRIPT_FILE  = "suse_upgrade_with_parameters.sh";

    private static final String SUSE_UNDO_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC   = "SUSE Undo Upgrade Service Pack";
    private static final String SUSE_UNDO_UPGRADE_SP_SCRIPT_FILE  = "suse_undo_upgrade_with_parameters.sh";

    /**
     * Name of the pre-patching snapshot script, created as a script only.
     */
    private static final String WINDOWS_VCENTER_SNAPSHOT_SCRIPT_NAME  = "Create Snapshot of VM Before Patching for Windows";
    private static final String WINDOWS_VCENTER_SNAPSHOT_SCRIPT_FILE  = "windows-create-snapshot-before-patching.ps1";
    /**
     * Local repository script file, name and description; the script is created with category
     * INTERNAL_SCRIPT and no task.
     */
    private static final String REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_FILE = "repo-configure-linux-all.sh";
    private static final String REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_NAME = "Register Linux Endpoint with a Local Repository";
    private static final String REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_DESCRIPTION = "Configures the system to use a Acmeware Local Repository Server (supports RHEL, AlmaLinux, Oracle Linux, Ubuntu)";


    /**
     * Built from getClass(), so log entries carry the runtime class, including any subclass or
     * proxy.
     */
    private final Logger                logger      = LoggerFactory.getLogger(getClass());

    /**
     * Performs most lookups and every creation of tasks and scripts in this class; also writes
     * changed file entries and updated tasks.
     */
    @Autowired
    private AutomationTaskHelper        taskHelper;

    /**
     * Supplies runAsSystemUser, which wraps the whole creation sequence.
     */
    @Autowired
    private AsyncContext                asyncContext;

    /**
     * Source of the configured install-script locations; a null or empty value is turned into the
     * bundled default by resolveAutomationScriptFile.
     */
    @Autowired
    private BranoviaProperties           branoviaProperties;

    /**
     * Counts and fetches scripts by name for the script-only steps, and stores a script after
     * addAutomationScriptParameter adds a parameter.
     */
    @Autowired
    private AutomationScriptService     automationScriptService;

    /**
     * Used only to clear the stored parameter values of a newly created Linux system status task.
     */
    @Autowired
    private AutomationTaskService   automationTaskService;

    /**
     * Receives the Windows reboot workflow on every start, through createWorkflowIfAbsent.
     */
    @Autowired
    private WorkFlowService             workFlowService;

    /**
     * init gives it the whole sequence as one call, so all steps run inside that single execute.
     */
    @Autowired
    private TransactionalExecutor       executor;

    /**
     * Spring calls this after the autowired fields above are injected, so every service is
     * available when the sequence starts.
     */
    @PostConstruct
    void init(){
        // Runs once when the bean is initialised, so the built-in tasks and scripts are ensured
        // before this component is used.
        executor.execute(this::initiateBuiltInTasks);
    }

    /**
     * Each step looks for its own task or script first and creates only what is missing, so the
     * whole sequence can run again on every startup. Everything runs as the system user inside the
     * single executor call made in init. The Windows reboot workflow depends on the Windows reboot
     * task, and both are handled inside createRebootTasks.
     */
    private void initiateBuiltInTasks(){
        // All steps below share one system-user context. Each step reads the store again and keeps
        // no state between steps, except the reboot workflow, which is handled entirely inside
        // createRebootTasks.
        asyncContext.runAsSystemUser(
                () -> {
                    // Runs first; it is the only step that reads configured file locations and can
                    // rewrite existing entries.
                    createPatchInstallationTasks();
                    createBuiltInTasksForCommands();
                    // Builds the four OS reboot tasks and then the workflow that points at the
                    // Windows one.
                    createRebootTasks();
                    createEndpointReadinessTasks();
                    createCentosEpochTask();
                    // The only step here that resets an existing script's OS list outside the
                    // Linux install tasks.
                    createEnd2EndEndpointReadinessTasks();
                    createWindowsLogsScriptOnly();
                    createLinuxLogsScriptOnly();
                    createSolarisLogsScriptOnly();
                    // Recreates its tasks even when the scripts already exist, because each task
                    // is checked separately from its script.
                    createCheckWindowsRebootRequiredTasksAndScripts();
                    createCheckLinuxRebootTasksAndScripts();
                    createWindowsWUACheckTask();                    
                    // Covers the Linux status task and the Windows and Linux start/stop scripts;
                    // the Solaris start/stop script is made later, at
                    // startStopServiceSolarisScriptOnly.
                    createStartStopTasks();
                    createCollectSystemStatusDetailsInLogScriptOnly();
                    createWindowsDisableIpv6Task();
                    createLinuxDisableIpv6Task();
                    startStopServiceSolarisScriptOnly();
                    configureUpdaterUtilityLogRotationTask();
                    createResetWindowsUpdateTask();
                    createRegisterWindowsToWsusTask();
                    createWindowsGetActivationTask();
                    createWsusPreReqsScriptOnly();
                    createWsusLessPreReqsScriptOnly();
                    createWindowsUpdateResetAuthorizationWithWSUSTask();
                    createAIXDownloadScripts();
                    createPushCertificateWppScript();
                    createWsusSslCertificateScript();
                    createSuseUpgradeAndDowngradeTasks();
                    createVCenterSnapshotPreScript();
                    // Last step; it creates only a script, despite the method name.
                    createRegisterLinuxLocalRepositoryTask();
                }
        );
    }

    /**
     * Both command tasks target ALL_WINDOWS and share the same two exit codes. Only the
     * interactive reboot has parameters and a reconcile path.
     */
    private void createBuiltInTasksForCommands()
    {
        // Command-based tasks use the agent action name as their built-in script name, so the
        // lookup pairs the task name with that action name.
        AutomationTask interactiveReboot = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                BuiltInTasksCreator.NOTIFY_REBOOT_TASK_NAME, AgentTaskAction.NOTIFY_REBOOT.name());
        // Null means no task with this name over the NOTIFY_REBOOT action exists, so the full
        // definition is built. Otherwise only a missing completeAutomatically parameter is added.
        if (interactiveReboot == null) {
            List<AutomationScriptParameter> parameters = new LinkedList<>();
            // Every parameter here is required and holds its default as a string, including the
            // Number and Boolean ones, for example notifyCount "5" and allowCancel "false".
            parameters.add(new AutomationScriptParameter().setName("notifyCount").setType("Number")
                    .setRequired(true).setValue("5"));
            parameters.add(new AutomationScriptParameter().setName("timeoutMin").setType("Number")
                    .setRequired(true).setValue("60"));
            parameters.add(new AutomationScriptParameter().setName("snoozeMin").setType("Number")
                    .setRequired(true).setValue("240"));
            parameters.add(new AutomationScriptParameter().setName("allowCancel").setType("Boolean")
                    .setRequired(true).setValue("false"));
            parameters.add(new AutomationScriptParameter().setName("rebootOnlyIfNeeded").setType("Boolean")
                    .setRequired(true).setValue("true"));
            // completeAutomatically is created by the shared supplier with no value, so the value
            // "true" is set here for new tasks.
            parameters.add(createCompleteAutomaticallyParam().setValue("true"));
            // Exit code 1 means PowerShell is not on the endpoint and counts as failure.
            List<AutomationScriptExitCode> exitCodes = List.of(
                    new AutomationScriptExitCode().setCode(0).setDescription("No errors").setSuccess(true),
                    new AutomationScriptExitCode().setCode(1).setDescription("No Powershell on the machine")
                        .setSuccess(false)
            );
            // The action name stands where a script file would be; the last argument is true here,
            // while the pre-patching notification passes false.
            taskHelper.createAutomationTaskForCommand(
                    BuiltInTasksCreator.NOTIFY_REBOOT_TASK_NAME,
                    BuiltInTasksCreator.NOTIFY_REBOOT_TASK_DESCRIPTION,
                    AgentTaskAction.NOTIFY_REBOOT.name(),
                    OsName.ALL_WINDOWS.name(),
                    parameters,
                    exitCodes,
                    true
            );
        } else
        {
            // Tasks created before completeAutomatically existed get it here with default "true".
            // The supplier is the same one used for new tasks, so both paths produce the same
            // parameter definition.
            addAutomationScriptParameter(interactiveReboot, "completeAutomatically", this::createCompleteAutomaticallyParam,"true");
        }
        // Unlike the interactive reboot, this task has no parameters, and nothing is reconciled
        // when it already exists.
        AutomationTask prePatchingNotification = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                BuiltInTasksCreator.PRE_PATCHING_NOTIFICATION_TASK_NAME, AgentTaskAction.PRE_PATCHING_NOTIFICATION.name());
        // Found by name plus action name like the interactive reboot; an existing task is left
        // unchanged.
        if (prePatchingNotification == null) {
            // Same codes as the interactive reboot, built as a separate List.of, which is
            // immutable.
            List<AutomationScriptExitCode> exitCodes = List.of(
                new AutomationScriptExitCode().setCode(0).setDescription("No errors").setSuccess(true),
                new AutomationScriptExitCode().setCode(1).setDescription("No Powershell on the machine")
                    .setSuccess(false)
            );
            // Passes a new empty ArrayList as the parameter list rather than null.
            taskHelper.createAutomationTaskForCommand(
                BuiltInTasksCreator.PRE_PATCHING_NOTIFICATION_TASK_NAME,
                BuiltInTasksCreator.PRE_PATCHING_NOTIFICATION_TASK_DESCRIPTION,
                AgentTaskAction.PRE_PATCHING_NOTIFICATION.name(),
                OsName.ALL_WINDOWS.name(),
                new ArrayList<>(),
                exitCodes,
                false
            );        
        }
    }  

    /**
     * Public so it can serve as the Supplier for addAutomationScriptParameter. It sets no value,
     * so each caller supplies one.
     */
    public AutomationScriptParameter createCompleteAutomaticallyParam(){
        // Only name, required flag and type are set; no description is given.
        return new AutomationScriptParameter().setName("completeAutomatically").setRequired(true).setType("Boolean");
    }

    /**
     * One name for task name, task description, script name and script description. The lookup key
     * is that name plus check_WUA_search.ps1, through the first createTask overload.
     */
    private void createWindowsWUACheckTask(){
        createTask(WINDOWS_CHECK_WUA_SCRIPT_NAME, WINDOWS_CHECK_WUA_SCRIPT_NAME,
            WINDOWS_CHECK_WUA_SCRIPT_NAME, WINDOWS_CHECK_WUA_SCRIPT_NAME, AutomationScriptType.PS1,
                WINDOWS_CHECK_WUA_SCRIPT_FILE, Collections.singletonList(OsName.ALL_WINDOWS));

    }

    /**
     * Creates only the script; no task is made from it anywhere in this class.
     */
    private void createPushCertificateWppScript(){
        // Existence is checked by script name only. A script with this name that already exists,
        // in any form, blocks creation, and nothing here updates it.
        if(automationScriptService.countByName(PUSH_CERT_WPP_SCRIPT_NAME) < 1){
            // The helper receives this consumer with the new script; it adds three failure codes
            // and sets GENERAL.
            Consumer<AutomationScript> consumer = s -> {
                List<AutomationScriptExitCode> exitCodes = s.getExitCodes();
                // Appends to the script's own exit-code list; only the non-zero failure codes are
                // listed here.
                exitCodes.add(new AutomationScriptExitCode().setCode(1).setSuccess(FALSE).setDescription("General error"));
                exitCodes.add(new AutomationScriptExitCode().setCode(2).setSuccess(FALSE).setDescription("Download failed"));
                exitCodes.add(new AutomationScriptExitCode().setCode(3).setSuccess(FALSE).setDescription("Import failed"));

                // Sets the category inside the consumer because this createAutomationScript
                // overload gets no separate category argument.
                s.setCategory(GENERAL);
            };
            // The parameter list is built fresh for this call, so the WSUS SSL script's own call
            // to createCommonCertParams does not share these objects.
            taskHelper.createAutomationScript(
                    PUSH_CERT_WPP_SCRIPT_NAME,
                    PUSH_CERT_WPP_SCRIPT_DESC,
                    PUSH_CERT_WPP_SCRIPT_FILE,
                    PS1,
                    createCommonCertParams(),
                    Collections.singletonList(OsName.ALL_WINDOWS),
                    false,
                    consumer
            );
        }
    }

    /**
     * Returns a fresh mutable list on each call, so a caller can append to it. The WSUS SSL
     * certificate script adds Certificate_Name without touching the push-certificate script's
     * parameters.
     */
    private List<AutomationScriptParameter> createCommonCertParams(){
        // Order is Username, API_Key, URL; a caller appending to the list puts its entries after
        // URL.
        List<AutomationScriptParameter> params = new ArrayList<>();
        AutomationScriptParameter user = new AutomationScriptParameter().setName("Username")
                .setRequired(true).setDescription("Acmeware user")
                .setType("String");
        // Typed Password instead of String, unlike the other two certificate parameters.
        AutomationScriptParameter apiKey = new AutomationScriptParameter().setName("API_Key")
                .setRequired(true).setDescription("User's API key")
                .setType("Password");
        AutomationScriptParameter mgrUrl = new AutomationScriptParameter().setName("URL")
                .setRequired(true).setDescription("Acmeware URL")
                .setType("String");
        params.add(user);
        params.add(apiKey);
        params.add(mgrUrl);
        return params;
    }

    /**
     * Ensures two Linux scripts and one task over each. Names and file for the check-and-reboot
     * pair come from constants on the task helper.
     */
    private void createCheckLinuxRebootTasksAndScripts(){
        // Exit codes appended: 10 counts as success, while 1 and 95 are failures. The category is
        // set to REBOOT.
        Consumer<AutomationScript> consumer = s -> {
            List<AutomationScriptExitCode> exitCodes = s.getExitCodes();
            exitCodes.add(new AutomationScriptExitCode().setCode(10).setSuccess(TRUE).setDescription("No restart required"));
            exitCodes.add(new AutomationScriptExitCode().setCode(1).setSuccess(FALSE).setDescription("General error"));
            exitCodes.add(new AutomationScriptExitCode().setCode(95).setSuccess(FALSE).setDescription("Unsupported OS"));

            s.setCategory(REBOOT);
        };

        // One consumer is shared by both Linux scripts below; each creation applies it to its own
        // new script. Exit code 10 counts as success and means no restart was needed.
        AutomationScript script;
        // Counted first and fetched only in the else branch; either way script holds a stored
        // script when the task step below runs.
        if(automationScriptService.countByName(taskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME) < 1) {
            // The parameter argument is null here, so the script is created with no parameters.
            script = taskHelper.createAutomationScript(
                    taskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME,
                    taskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME,
                    taskHelper.LINUX_CHECK_AND_REBOOT_FILE,
                    SH,
                    null,
                    Collections.singletonList(OsName.ALL_LINUX),
                    false,
                    consumer
            );
        } else {
            // Fetched by the same name the count used, so this branch sees the script that blocked
            // creation.
            script = automationScriptService.getByName(taskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME);
        }
        // The check-and-reboot task takes the script's name as its task name and is the one with
        // reboot suspension set.
        createNewTaskBasedOnExistingScript(taskHelper.LINUX_CHECK_AND_REBOOT_TASK_NAME, script, true);

        // Reuses the script variable; the first task has already been handled, so overwriting it
        // changes nothing above.
        if(automationScriptService.countByName(LINUX_CHECK_REBOOT_REQUIRED_SCRIPT_NAME) < 1) {
            script = taskHelper.createAutomationScript(
                    LINUX_CHECK_REBOOT_REQUIRED_SCRIPT_NAME,
                    LINUX_CHECK_REBOOT_REQUIRED_SCRIPT_NAME,
                    LINUX_CHECK_REBOOT_REQUIRED_FILE,
                    SH,
                    null,
                    Collections.singletonList(OsName.ALL_LINUX),
                    false,
            consumer
          );
        } else {
            // Fetches the existing check-only script so a task over it can still be created when
            // only the task is absent.
            script = automationScriptService.getByName(LINUX_CHECK_REBOOT_REQUIRED_SCRIPT_NAME);
        }
        // The check-only task has no reboot suspension.
        createNewTaskBasedOnExistingScript(LINUX_CHECK_REBOOT_REQUIRED_TASK_NAME, script, false);
    }

    /**
     * Two PowerShell scripts, each with its own task: a check-only one and a check-and-reboot one
     * taken from the task helper's constants.
     */
    private void createCheckWindowsRebootRequiredTasksAndScripts(){
        // Looked up by name instead of counted, because the script object itself is needed for the
        // task either way.
        AutomationScript rebootRequiredScript = automationScriptService.getByName(WINDOWS_REBOOT_REQUIRED_SCRIPT_NAME);
        // Null only when no script with this name is stored; the consumer is then built and
        // applied to the new one.
        if(rebootRequiredScript == null) {
            Consumer<AutomationScript> consumer = s -> {
                // Adds only exit code 10 as success, unlike the Linux consumer, which also lists
                // failure codes 1 and 95.
                s.getExitCodes().add(new AutomationScriptExitCode().setCode(10).setSuccess(TRUE).setDescription("No reboot required"));

                s.setCategory(REBOOT);
            };
            // The helper's return value replaces the null, so the task step below always receives
            // a script object.
            rebootRequiredScript = taskHelper.createAutomationScript(
                    WINDOWS_REBOOT_REQUIRED_SCRIPT_NAME,
                    WINDOWS_REBOOT_REQUIRED_SCRIPT_NAME,
                    WINDOWS_REBOOT_REQUIRED,
                    PS1,
                    null,
                    Collections.singletonList(OsName.ALL_WINDOWS),
                    false,
                    consumer
            );
        }
        // Runs on every start, so a deleted check-only task is recreated over the existing script,
        // while the script is never rebuilt.
        createNewTaskBasedOnExistingScript(WINDOWS_REBOOT_REQUIRED_TASK_NAME, rebootRequiredScript, false);


        // Same find-or-create pattern as above, for the check-and-reboot script named by the task
        // helper.
        AutomationScript rebootIfNeededScript = automationScriptService.getByName(taskHelper.WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME);
        if(rebootIfNeededScript == null) {
            // A separate consumer with the same content as the check-only one: exit code 10 as
            // success and category REBOOT.
            Consumer<AutomationScript> consumer = s -> {
                s.getExitCodes().add(new AutomationScriptExitCode().setCode(10).setSuccess(TRUE).setDescription("No reboot required"));

                s.setCategory(REBOOT);
            };
            rebootIfNeededScript = taskHelper.createAutomationScript(
                    taskHelper.WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME,
                    taskHelper.WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME,
                    taskHelper.WINDOWS_CHECK_AND_REBOOT_FILE,
                    PS1,
                    null,
                    Collections.singletonList(OsName.ALL_WINDOWS),
                    false,
                    consumer
            );
        }
        // Only the check-and-reboot variant gets reboot suspension; the check-only task above does
        // not.
        createNewTaskBasedOnExistingScript(taskHelper.WINDOWS_CHECK_AND_REBOOT_TASK_NAME, rebootIfNeededScript, true);
    }

    /**
     * The Solaris log script takes Password, Username and Location and is restricted to
     * ALL_SOLARIS.
     */
    private void createSolarisLogsScriptOnly() {
        // Checked by name alone; an existing script with this name is left as it is.
        if(automationScriptService.countByName(LOGS_SOLARIS_SCRIPT_NAME) < 1)
        {
            List<AutomationScriptParameter> solarisLogsParams = createLogsParams();
            // Category GENERAL comes from the enum's consumer factory instead of a hand-written
            // lambda.
            taskHelper.createAutomationScript(
                    LOGS_SOLARIS_SCRIPT_NAME,
                    LOGS_SOLARIS_SCRIPT_NAME,
                    LOGS_SCRIPT_SOLARIS,
                    SH,
                    solarisLogsParams,
                    Collections.singletonList(ALL_SOLARIS),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Solaris counterpart of the start/stop scripts made in createStartStopTasks; it takes
     * ServiceName and ActionName.
     */
    private void startStopServiceSolarisScriptOnly(){
        if(automationScriptService.countByName(SOLARIS_START_STOP_SERVICE_SCRIPT_NAME) < 1)
        {
            List<AutomationScriptParameter> solarisStartStopParams = createStartStopServiceParams();
            taskHelper.createAutomationScript(
                    SOLARIS_START_STOP_SERVICE_SCRIPT_NAME,
                    SOLARIS_START_STOP_SERVICE_SCRIPT_NAME,
                    SOLARIS_START_STOP_SERVICE_SCRIPT_FILE,
                    SH,
                    solarisStartStopParams,
                    Collections.singletonList(ALL_SOLARIS),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Windows log script of type PS1 with the three log parameters; script only, no task.
     */
    private void createWindowsLogsScriptOnly() {
        if(automationScriptService.countByName(LOGS_WINDOWS_SCRIPT_NAME) < 1)
        {
            List<AutomationScriptParameter> windowsLogsParams = createLogsParams();
            taskHelper.createAutomationScript(
                    LOGS_WINDOWS_SCRIPT_NAME,
                    LOGS_WINDOWS_SCRIPT_NAME,
                    LOGS_SCRIPT_WINDOWS,
                    PS1,
                    windowsLogsParams,
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Linux log script of type SH with the same three log parameters as the Windows and Solaris
     * ones.
     */
    private void createLinuxLogsScriptOnly() {
        if(automationScriptService.countByName(LOGS_LINUX_SCRIPT_NAME) < 1)
        {
            List<AutomationScriptParameter> linuxLogsParams = createLogsParams();
            taskHelper.createAutomationScript(
                    LOGS_LINUX_SCRIPT_NAME,
                    LOGS_LINUX_SCRIPT_NAME,
                    LOGS_SCRIPT_LINUX,
                    SH,
                    linuxLogsParams,
                    Collections.singletonList(ALL_LINUX),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Used where a task needs no description of its own; only the WSUS-less task calls the
     * four-argument form with one.
     */
    private void createNewTaskBasedOnExistingScript(String taskName, AutomationScript scriptObject, boolean setRebootSuspension){
        createNewTaskBasedOnExistingScript(taskName, null, scriptObject, setRebootSuspension);
    }

    /**
     * Adds a task over an already stored script unless a task with this name over this script name
     * already exists. The two-argument overload passes a null description. setRebootSuspension is
     * true only for the check-and-reboot tasks below.
     */
    private void createNewTaskBasedOnExistingScript(String taskName, String taskDescription, AutomationScript scriptObject, boolean setRebootSuspension){
        // Matches on the script's stored name rather than on its file, unlike createTask.
        AutomationTask localTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(taskName, scriptObject.getName());
        if(localTask == null){
            // Builds the message by string concatenation, while the install methods use
            // placeholders.
            logger.info("Create task to " + taskName);
            // Links the task to the given stored script instead of building a new script; the
            // reboot-suspension flag is passed through unchanged.
            taskHelper.createAutomationTask(taskName, taskDescription, false, scriptObject, null, setRebootSuspension);
        }
    }

    /**
     * Password and Username are optional and Location is required. The list is built fresh on each
     * call, so each script owns its own parameter objects.
     */
    private List<AutomationScriptParameter> createLogsParams(){
        // Order is Password, Username, Location; the system-status parameters use the reverse.
        List<AutomationScriptParameter> params = new ArrayList<>();

        // Typed Password, unlike the String-typed Username and Location.
        AutomationScriptParameter computerPassword = new AutomationScriptParameter().setName("Password")
                .setRequired(false).setDescription("Endpoint Password")
                .setType("Password");

        AutomationScriptParameter computerUsername = new AutomationScriptParameter().setName("Username")
                .setRequired(false).setDescription("Endpoint Username")
                .setType("String");

        // The only required log parameter.
        AutomationScriptParameter logsLocation = new AutomationScriptParameter().setName("Location")
                .setRequired(true).setDescription("Logs location on endpoint")
                .setType("String");

        params.add(computerPassword);
        params.add(computerUsername);
        params.add(logsLocation);
        return params;
    }

    /**
     * Both parameters are required; ActionName is described as start or stop.
     */
    private List<AutomationScriptParameter> createStartStopServiceParams(){
        // Shared by the Windows, Linux and Solaris start/stop scripts; each call returns new
        // objects.
        List<AutomationScriptParameter> params = new ArrayList<>();

        AutomationScriptParameter serviceName = new AutomationScriptParameter().setName("ServiceName")
                .setRequired(true).setDescription("Service Name")
                .setType("String");

        AutomationScriptParameter actionName = new AutomationScriptParameter().setName("ActionName")
                .setRequired(true).setDescription("Action Name (start/stop)")
                .setType("String");

        params.add(serviceName);
        params.add(actionName);
        return params;
    }

    /**
     * Find-or-create keyed on the task name plus the built-in script file name, not the script
     * name. Renaming the script or task text through the other arguments does not match an
     * existing task, and a changed file name creates a second task. Scripts made here always get
     * category GENERAL. Returns the existing or new task.
     */
    private AutomationTask createTask(String createTaskName, String createTaskDescription, String createScriptName,
                                      String createScriptDescription, AutomationScriptType type,
                                      String createScriptFileName, List<OsName> osList){
        // Looks for a task with this name whose built-in script file has this name; a different
        // file under the same task name does not match.
        AutomationTask automationTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(createTaskName,
                createScriptFileName);

        // Null means the pair is absent, so script and task are created together through the
        // helper.
        if(automationTask == null){
            logger.info("Create script and task for " + createTaskName);
            // The script is only assembled in memory here; the helper receives it with the file
            // name and OS list.
            AutomationScript scriptObject = new AutomationScript().setName(createScriptName)
                    .setDescription(createScriptDescription).setType(type).setCategory(GENERAL);
            // The false argument is passed by every call through both createTask overloads.
            automationTask = taskHelper.createAutomationTask(createTaskName, createTaskDescription, scriptObject,
                    createScriptFileName, osList, false);
        }
        // On the found path the task is returned as stored, with no update of name, description or
        // OS list.
        return automationTask;
    }

    /**
     * Same lookup as the other overload, but the script comes from the given built-in definition
     * instead of being assembled from name, description and type.
     */
    private AutomationTask createTask(String createTaskName, String createTaskDescription,
                                      BuiltInAutomationScript inboxAutomationScript,
                                      String createScriptFileName, List<OsName> osList){
        // Same task-name plus file lookup as the first overload, so the outer readiness lookup by
        // script name and this one can disagree without creating a duplicate.
        AutomationTask automationTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(createTaskName,
                createScriptFileName);

        if(automationTask == null){
            logger.info("Create script and task for " + createTaskName);
            // The script is built from the BuiltInAutomationScript definition; its name and
            // description are not set here.
            AutomationScript scriptObject = inboxAutomationScript.createScript();
            automationTask = taskHelper.createAutomationTask(createTaskName, createTaskDescription, scriptObject,
                    createScriptFileName, osList, false);
        }
        return automationTask;
    }

    /**
     * Each readiness task name comes from the template, for example "Endpoint readiness for Linux
     * endpoint". It is looked up with "Check endpoint readiness for single Linux computer" as the
     * script name. Only the Linux readiness task gets its OS list reconciled on later starts; the
     * others are created once and left as they are.
     */
    private void createEnd2EndEndpointReadinessTasks(){
        // Gives for example "Endpoint readiness for AIX endpoint"; the six results are used as
        // both lookup and creation names.
        String linuxEnd2EndEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "Linux");
        String aixEnd2EndEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "AIX");
        String ubuntuEnd2EndEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "Ubuntu");
        String debianEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "Debian");
        String solarisEnd2EndEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "Solaris");
        String windowsEnd2EndEndpointReadinessTaskName = String.format(READINESS_TASK_NAME, "Windows");
        // Looked up by the formatted task name and the formatted script name "Check endpoint
        // readiness for single Linux computer".
        AutomationTask linuxEnd2EndEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(linuxEnd2EndEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "Linux"));
        // A mutable list so the addAll below can fill it; it serves both the creation call and the
        // later reconcile.
        List<OsName> linuxOsList = new ArrayList<>();
        // This exact list, in this order, is what the stored Linux readiness script is compared
        // against, so reordering it rewrites the stored list on the next start.
        Collections.addAll(linuxOsList, OsName.LINUX_ORACLE, OsName.LINUX_SUSE, OsName.LINUX_CENTOS, OsName.LINUX_RED_HAT_ENTERPRISE, OsName.LINUX_AMAZON, OsName.LINUX_ALMA, OsName.LINUX_ROCKY);

        // Null sends creation through createTask, which checks task name plus
        // endpoint_readiness.sh once more before building anything.
        if(linuxEnd2EndEndpointReadinessTask == null){
            logger.info("Create script and task to collect patching readiness data Linux computers");
            createTask(linuxEnd2EndEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_LINUX, "endpoint_readiness.sh",
                    linuxOsList);
        } else {
            // On later starts the stored OS list is replaced if it differs from these seven OS
            // names in this order.
            updateAutomationScriptOsList(linuxEnd2EndEndpointReadinessTask, linuxOsList);
        }

        // AIX readiness follows the same find-or-create pattern; its OS list is ALL_AIX and is not
        // reconciled.
        AutomationTask aixEnd2EndEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(aixEnd2EndEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "AIX"));

        if(aixEnd2EndEndpointReadinessTask == null) {
            logger.info("Create script and task to collect patching readiness data for AIX computers");
            createTask(aixEnd2EndEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_AIX, "endpoint_readiness_aix.sh",
                    Collections.singletonList(OsName.ALL_AIX));
        }

        // Ubuntu readiness is restricted to LINUX_UBUNTU, which the Linux list above does not
        // contain.
        AutomationTask ubuntuEnd2EndEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(ubuntuEnd2EndEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "Ubuntu"));

        if(ubuntuEnd2EndEndpointReadinessTask == null) {
            logger.info("Create script and task to collect patching readiness data for Ubuntu computers");
            createTask(ubuntuEnd2EndEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_UBUNTU, "endpoint_readiness_ubuntu.sh",
                    Collections.singletonList(OsName.LINUX_UBUNTU));
        }

        // Debian readiness is restricted to LINUX_DEBIAN, again outside the Linux list.
        AutomationTask debianEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(debianEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "Debian"));

        if(debianEndpointReadinessTask == null) {
            logger.info("Create script and task to collect patching readiness data for Debian computers");
            createTask(debianEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_DEBIAN, "endpoint_readiness_debian.sh",
                    Collections.singletonList(OsName.LINUX_DEBIAN));
        }

        // Solaris readiness targets ALL_SOLARIS and uses endpoint_readiness_solaris.sh.
        AutomationTask solarisEnd2EndEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(solarisEnd2EndEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "Solaris"));

        if(solarisEnd2EndEndpointReadinessTask == null){
            logger.info("Create script and task to collect patching readiness data for Solaris computers");
            createTask(solarisEnd2EndEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_SOLARIS, "endpoint_readiness_solaris.sh",
                    Collections.singletonList(OsName.ALL_SOLARIS));
        }

        // Windows readiness is the only one built from a PowerShell file,
        // endpoint_readiness_windows.ps1.
        AutomationTask windowsEnd2EndEndpointReadinessTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(windowsEnd2EndEndpointReadinessTaskName, String.format(READINESS_SCRIPT_NAME, "Windows"));

        if(windowsEnd2EndEndpointReadinessTask == null) {
            logger.info("Create script and task to collect patching readiness data for Windows computers");
            createTask(windowsEnd2EndEndpointReadinessTaskName, READINESS_TASK_DESCRIPTION, BuiltInAutomationScript.CHECK_ENDPOINT_READINESS_FOR_WINDOWS, "endpoint_readiness_windows.ps1",
                    Collections.singletonList(OsName.ALL_WINDOWS));
        }
    }

    /**
     * Creates the epoch task for LINUX_CENTOS only; the first createTask overload gives the script
     * category GENERAL.
     */
    private void createCentosEpochTask(){
        createTask(CHECK_EPOCH_UPDATES_CENTOS_TASK_NAME, CHECK_EPOCH_UPDATES_CENTOS_TASK_DESCRIPTION,
                CHECK_EPOCH_UPDATES_CENTOS_SCRIPT_NAME,
                CHECK_EPOCH_UPDATES_CENTOS_SCRIPT_DESCRIPTION, SH, CHECK_EPOCH_UPDATES_SCRIPT_CENTOS,
                Collections.singletonList(OsName.LINUX_CENTOS));
    }

    /**
     * Five independent createTask calls, each keyed on its task name and file; the four Windows
     * ones target ALL_WINDOWS and the Linux master script targets ALL_LINUX.
     */
    private void createEndpointReadinessTasks(){
        createTask(EPR_CHECK_EP_IN_SEVERAL_GROUPS_TASK_NAME, EPR_CHECK_EP_IN_SEVERAL_GROUPS_TASK_DESCRIPTION,
                EPR_CHECK_EP_IN_SEVERAL_GROUPS_SCRIPT_NAME,
                EPR_CHECK_EP_IN_SEVERAL_GROUPS_SCRIPT_DESCRIPTION, PS1, EPR_WSUS_CHECK_EP_EXISTS_IN_SEVERAL_GROUPS,
                Collections.singletonList(OsName.ALL_WINDOWS));

        createTask(EPR_CHECK_EP_WSUS_COMMUNICATION_TASK_NAME, EPR_CHECK_EP_WSUS_COMMUNICATION_TASK_DESCRIPTION,
                EPR_CHECK_EP_WSUS_COMMUNICATION_SCRIPT_NAME,
                EPR_CHECK_EP_WSUS_COMMUNICATION_SCRIPT_DESCRIPTION, PS1, EPR_WSUS_CHECK_INACTIVE_EP,
                Collections.singletonList(OsName.ALL_WINDOWS));

        createTask(EPR_MASTER_SCRIPT_WINDOWS_TASK_NAME, EPR_MASTER_SCRIPT_WINDOWS_TASK_DESCRIPTION,
                EPR_MASTER_SCRIPT_WINDOWS_SCRIPT_NAME,
                EPR_MASTER_SCRIPT_WINDOWS_SCRIPT_DESCRIPTION, PS1, EPR_MASTER_SCRIPT_WINDOWS,
                Collections.singletonList(OsName.ALL_WINDOWS));

        createTask(EPR_MASTER_SCRIPT_LINUX_TASK_NAME, EPR_MASTER_SCRIPT_LINUX_TASK_DESCRIPTION,
                EPR_MASTER_SCRIPT_LINUX_SCRIPT_NAME,
                EPR_MASTER_SCRIPT_LINUX_SCRIPT_DESCRIPTION, SH, EPR_MASTER_SCRIPT_LINUX,
                Collections.singletonList(OsName.ALL_LINUX));

        // The only one of the five with type BAT instead of PS1 or SH.
        createTask(EPR_CHECK_PS_EXECUTION_POLICY_TASK_NAME, EPR_CHECK_PS_EXECUTION_POLICY_TASK_DESCRIPTION,
                EPR_CHECK_PS_EXECUTION_POLICY_SCRIPT_NAME,
                EPR_CHECK_PS_EXECUTION_POLICY_SCRIPT_DESCRIPTION, BAT, EPR_CHEK_PS_EXECUTION_POLICY,
                Collections.singletonList(OsName.ALL_WINDOWS));
    }

    /**
     * Builds the built-in Windows reboot workflow with the given task as its only post-patching
     * step. The order string holds task ids; with one task it is just that id, for example "42".
     * The task must already have an id, so the workflow is built only after the task is looked up
     * or created.
     */
    private WorkFlow createWindowsRebootWorkflow(AutomationTask postTask) {

        // A new unsaved object on each call; createWorkflowIfAbsent receives it and stores it or
        // not.
        WorkFlow workFlow = new WorkFlow();
        workFlow.setName(WINDOWS_REBOOT_TASK_AND_SCRIPT_NAME);
        workFlow.setDescription(WINDOWS_REBOOT_TASK_AND_SCRIPT_DESC);
        // Long.toString of the id, so a null id would fail here with a NullPointerException
        // through unboxing if getId returns a Long.
        workFlow.setPostPatchingTasksOrder(Long.toString(postTask.getId()));
        // Scoped to ALL_WINDOWS, like the reboot task it points at.
        workFlow.setOsName(OsName.ALL_WINDOWS);
        return workFlow;
    }

    /**
     * Each OS reboot task is looked up by task name plus script file. Only the Windows result is
     * kept, because the workflow needs its id.
     */
    private void createRebootTasks() {
        // Gives "Reboot Linux computer", "Reboot Solaris computer" and "Reboot AIX computer".
        String linuxRebootTaskName = String.format(BuiltInTasksCreator.REBOOT_TASK_NAME, "Linux");
        String solarisRebootTaskName = String.format(BuiltInTasksCreator.REBOOT_TASK_NAME, "Solaris");
        String aixRebootTaskName = String.format(BuiltInTasksCreator.REBOOT_TASK_NAME, "AIX");

        // All four lookups run before any creation, so each result reflects the store as it was at
        // the start of this method.
        AutomationTask rebootAix = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(aixRebootTaskName, REBOOT_SCRIPT_AIX);
        AutomationTask rebootLinux = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(linuxRebootTaskName, REBOOT_SCRIPT_LINUX);
        AutomationTask rebootSolaris = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(solarisRebootTaskName, REBOOT_SCRIPT_SOLARIS);
        // For Windows, the task, the script and the workflow all use the same name.
        AutomationTask rebootWindows = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(WINDOWS_REBOOT_TASK_AND_SCRIPT_NAME, REBOOT_SCRIPT_WINDOWS);

        // The Linux reboot script is assembled with category REBOOT and the formatted name
        // "Execute reboot for Linux computer".
        if(rebootLinux == null){
            logger.info("Create script and task for Linux computer reboot");
            AutomationScript scriptObject = new AutomationScript().setName(
                    String.format(REBOOT_SCRIPT_NAME, "Linux")).setDescription(REBOOT_SCRIPT_AND_TASK_DESCRIPTION).
                    setType(SH).setCategory(REBOOT);

            // Uses a helper overload with an extra trailing true compared with createTask; all
            // four reboot tasks pass false then true.
            taskHelper.createAutomationTask(linuxRebootTaskName, REBOOT_SCRIPT_AND_TASK_DESCRIPTION,
                    scriptObject, REBOOT_SCRIPT_LINUX,
                    Collections.singletonList(OsName.ALL_LINUX), false, true);
        }

        // AIX reboot creation mirrors Linux with REBOOT_SCRIPT_AIX and ALL_AIX; the result is not
        // kept.
        if(rebootAix == null){
            logger.info("Create script and task for AIX computer reboot");
            AutomationScript scriptObject = new AutomationScript().setName(
                    String.format(REBOOT_SCRIPT_NAME, "AIX")).setDescription(REBOOT_SCRIPT_AND_TASK_DESCRIPTION).
                    setType(SH).setCategory(REBOOT);

            taskHelper.createAutomationTask(aixRebootTaskName, REBOOT_SCRIPT_AND_TASK_DESCRIPTION,
                    scriptObject, REBOOT_SCRIPT_AIX,
                    Collections.singletonList(OsName.ALL_AIX), false, true);
        }

        // Solaris reboot creation mirrors Linux with REBOOT_SCRIPT_SOLARIS and ALL_SOLARIS.
        if(rebootSolaris == null){
                logger.info("Create script and task for Solaris computer reboot");
                AutomationScript scriptObject = new AutomationScript().setName(
                        String.format(REBOOT_SCRIPT_NAME, "Solaris")).setDescription(REBOOT_SCRIPT_AND_TASK_DESCRIPTION).
                        setType(SH).setCategory(REBOOT);

                taskHelper.createAutomationTask(solarisRebootTaskName, REBOOT_SCRIPT_AND_TASK_DESCRIPTION,
                scriptObject, REBOOT_SCRIPT_SOLARIS,
                Collections.singletonList(OsName.ALL_SOLARIS), false, true);
        }

        // Unlike the other three branches, the created task is assigned back, because the workflow
        // below needs its id.
        if(rebootWindows == null){
            logger.info("Create script and task for Windows computer reboot");
            AutomationScript scriptObject = new AutomationScript().setName(
                    WINDOWS_REBOOT_TASK_AND_SCRIPT_NAME).setDescription(WINDOWS_REBOOT_TASK_AND_SCRIPT_DESC).
                    setType(PS1).setCategory(REBOOT);
            // Windows reboot uses type PS1 and the fixed name shared with the workflow.
            rebootWindows = taskHelper.createAutomationTask(WINDOWS_REBOOT_TASK_AND_SCRIPT_NAME, WINDOWS_REBOOT_TASK_AND_SCRIPT_DESC,
                    scriptObject, REBOOT_SCRIPT_WINDOWS,
                    Collections.singletonList(OsName.ALL_WINDOWS), false, true);
        }


        // Runs on every startup, including when the Windows reboot task already existed; the
        // service is left to decide whether the workflow is absent. This must stay after the
        // Windows block, because that block assigns rebootWindows on a fresh install.
        workFlowService.createWorkflowIfAbsent(createWindowsRebootWorkflow(rebootWindows));
    }

    /**
     * Turns a configured script location into a script file entry. A non-empty value that names an
     * existing file keeps that file's own name and absolute path. For example,
     * "/opt/scripts/my-install.ps1" gives name "my-install.ps1" and that absolute path. A null,
     * empty, or non-existing value falls back to the default name with path "resource::" plus that
     * name, such as "resource::install-patch-windows.ps1". A value naming a file that does not
     * exist does not keep its own name; the default replaces it.
     */
    private AutomationScriptFile resolveAutomationScriptFile(String scriptFileName, String defaultScriptName) {
        // Holds the path stored in the file entry, either the absolute file path or the
        // "resource::" form.
        String scriptFilePath;
        // Null is checked before isEmpty, so a null property value never reaches File.
        if (scriptFileName != null && !scriptFileName.isEmpty()) {
            // Only a File object is made; nothing is read from the file.
            File scriptFile = new File(scriptFileName);
            // A relative value is resolved against the process working directory, so the same
            // value can pick a real file on one host and the bundled resource on another.
            if (scriptFile.isFile()) {// script file path is used
                // Keeps only the last path element, so "/opt/scripts/my-install.ps1" is stored
                // with name "my-install.ps1".
                scriptFileName = scriptFile.getName();
                scriptFilePath = scriptFile.getAbsolutePath();
            } else {// not an existing file, default script name is used
                // A directory also lands here, since isFile is false for directories.
                scriptFileName = defaultScriptName;
                scriptFilePath = String.format("resource::%s", scriptFileName);
            }
        } else {// default script name is used
            scriptFileName = defaultScriptName;
            scriptFilePath = String.format("resource::%s", scriptFileName);
        }
        // Always returns a new entry with both name and path set, so updateAutomationScriptFile
        // can compare both without null checks on this side.
        return new AutomationScriptFile().setName(scriptFileName).setPath(scriptFilePath);
    }

    /**
     * Rewrites the stored file entry only when the name or the path differs from the resolved one.
     * A changed configured location therefore reaches tasks created on earlier starts, and an
     * unchanged one costs no write. The task's script is expected to already have a file entry.
     */
    private void updateAutomationScriptFile(AutomationTask task, AutomationScriptFile scriptFile) {
        // Works on the entry held by the task's script, so changes here reach the same object the
        // caller's task refers to.
        AutomationScriptFile automationScriptFile = task.getScript().getFile();
        // Compares with equals on the resolved values, which are never null; the stored name and
        // path are only the arguments, so null stored values count as different.
        if (!scriptFile.getName().equals(automationScriptFile.getName()) || !scriptFile.getPath().equals(automationScriptFile.getPath())) {
            automationScriptFile.setName(scriptFile.getName());
            automationScriptFile.setPath(scriptFile.getPath());
            // The helper's returned entry replaces the local one and is then set back on the
            // script, so the task holds the stored instance.
            automationScriptFile = taskHelper.update(automationScriptFile);
            task.getScript().setFile(automationScriptFile);
        }
    }

    /**
     * Replaces the script's OS list when it differs from the wanted one, compared by enum name.
     * List equality depends on order, so the same OSes in another order also count as a change and
     * cause an update.
     */
    private void updateAutomationScriptOsList(AutomationTask task, List<OsName> osList){
        // Changes the script reached through the task, not a copy, before the task update.
        AutomationScript automationScript = task.getScript();
        List<String> automationScriptOsList = automationScript.getOsList();
        // Converts enums to names, for example LINUX_UBUNTU becomes "LINUX_UBUNTU", matching how
        // the script keeps its OS list.
        List<String> newOsList = osList.stream().map(Enum::name).collect(Collectors.toList());
        // When the sizes differ the check stops there; with equal sizes the element-by-element
        // equals decides.
        if(automationScriptOsList.size() != newOsList.size() || !automationScriptOsList.equals(newOsList)){
            automationScript.setOsList(newOsList);
            // The script's new list is stored by updating the task; this is the only
            // updateAutomationTask call in this class.
            taskHelper.updateAutomationTask(task, true, false, true);
        }
    }

    /**
     * Seven install tasks share one task name. Each is keyed by its formatted script name, and
     * each gets its file entry from resolveAutomationScriptFile with a bundled default.
     */
    private void createPatchInstallationTasks(){

        // For example, an empty configured value gives name "install-patch-windows.ps1" with path
        // "resource::install-patch-windows.ps1".
        AutomationScriptFile scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesWindowsScriptFileName(), "install-patch-windows.ps1");
        // The label "Windows" gives the script name "execute patch installation for single Windows
        // computer".
        createOrUpdateWindowsPatchingAutomationTask("Windows", scriptFile);

        // The WSUS variant has its own configured location and default file, so the two Windows
        // tasks can point at different scripts.
        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesWsusWindowsScriptFileName(), "install-patch-on-computer.ps1");
        createOrUpdateWindowsPatchingAutomationTask("Windows (WSUS)", scriptFile);

        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesLinuxScriptFileName(), "install-patch-linux.sh");
        // The generic Linux install script covers every supported OS whose hierarchy reaches
        // ALL_LINUX, except Ubuntu and Debian. Those two get their own scripts below, and the
        // exclusion keeps each OS under exactly one of the three Linux install tasks.
        List<OsName> nonUbuntuDebianLinuxOs = Stream.of(SupportedOsForMgmt.values())
                .map(SupportedOsForMgmt::getOsName)
                .filter(osName -> osName.getHierarchyToRoot().contains(OsName.ALL_LINUX))
                .filter(osName -> OsName.LINUX_UBUNTU != osName && OsName.LINUX_DEBIAN != osName)
                .collect(Collectors.toList());
        // On later starts this also adds bulkInstallEnabled when missing, refreshes the file
        // entry, and reconciles the OS list with the set computed above.
        createOrUpdateLinuxPatchingAutomationTask(scriptFile, "Linux", nonUbuntuDebianLinuxOs);

        // Ubuntu and Debian each get a one-element OS list, which the reconcile step compares
        // against on every start.
        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesUbuntuScriptFileName(), "install-patch-ubuntu.sh");
        createOrUpdateLinuxPatchingAutomationTask(scriptFile, "Ubuntu", Collections.singletonList(OsName.LINUX_UBUNTU));

        // Debian uses the same create-or-update path as Linux and Ubuntu, including the
        // bulkInstallEnabled parameter.
        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesDebianScriptFileName(), "install-patch-debian.sh");
        createOrUpdateLinuxPatchingAutomationTask(scriptFile, "Debian", Collections.singletonList(OsName.LINUX_DEBIAN));

        // Solaris and AIX install tasks are handled inline. Existing ones only get their file
        // entry refreshed, with no bulkInstallEnabled parameter and no OS-list reconciliation.
        String solarisScriptName = String.format(COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_NAME, "Solaris");
        AutomationTask installPatchesSolarisTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME, solarisScriptName);

        // Resolved before the null check because both the create and the update branch need it.
        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesSolarisScriptFileName(), "install-patch-solaris.sh");
        if(installPatchesSolarisTask == null) {
            logger.info("Create script and task to install patches on Solaris computer");
            // Uses the overload that takes name and path separately; the parameters are the three
            // common ones only.
            taskHelper.createAutomationTask(COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME,
                    COMPUTER_EXECUTE_PATCH_INSTALL_TASK_DESCRIPTION,
                    solarisScriptName, COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_DESCRIPTION, scriptFile.getName(),
                    scriptFile.getPath(), SH, createInstallScriptParams(), Collections.singletonList(OsName.ALL_SOLARIS), false);
        } else {
            // Only the file entry is refreshed; the OS list and parameters stay as stored.
            updateAutomationScriptFile(installPatchesSolarisTask, scriptFile);
        }

        // The AIX block repeats the Solaris pattern with ALL_AIX and install-patch-aix.sh as its
        // default.
        String aixScriptName = String.format(COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_NAME, "AIX");
        AutomationTask installPatchesAixTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME, aixScriptName);

        // Resolved after the lookup and before the null check, as in the Solaris block.
        scriptFile = resolveAutomationScriptFile(branoviaProperties.getInstallPatchesAixScriptFileName(), "install-patch-aix.sh");
        if(installPatchesAixTask == null) {
            logger.info("Create script and task to install patches on AIX computer");
            taskHelper.createAutomationTask(COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME,
                    COMPUTER_EXECUTE_PATCH_INSTALL_TASK_DESCRIPTION,
                    aixScriptName, COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_DESCRIPTION, scriptFile.getName(),
                    scriptFile.getPath(), SH, createInstallScriptParams(), Collections.singletonList(OsName.ALL_AIX), false);
        } else {
            updateAutomationScriptFile(installPatchesAixTask, scriptFile);
        }
    }

    /**
     * Creates the Windows install task as a PowerShell script, or for an existing task only
     * refreshes the file entry. sourceOfPatchingMachine is both the log label and the part that
     * tells the "Windows" and "Windows (WSUS)" tasks apart.
     */
    private void createOrUpdateWindowsPatchingAutomationTask(String sourceOfPatchingMachine, AutomationScriptFile scriptFile) {
        // For example "Windows (WSUS)" gives "execute patch installation for single Windows (WSUS)
        // computer".
        String windowsScriptName = String.format(COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_NAME, sourceOfPatchingMachine);
        AutomationTask installPatchesWindowsTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME, windowsScriptName);

        if (installPatchesWindowsTask == null) {
            // Uses an SLF4J placeholder, so the label is filled in only when info logging is
            // enabled.
            logger.info("Create script and task to install patches on {} computer", sourceOfPatchingMachine);
            // The PowerShell-specific helper method takes no type or OS list argument.
            taskHelper.createAutomationTaskOfPowershellType(
                    COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME,
                    COMPUTER_EXECUTE_PATCH_INSTALL_TASK_DESCRIPTION,
                    windowsScriptName,
                    COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_DESCRIPTION,
                    scriptFile.getName(),
                    scriptFile.getPath(),
                    createInstallScriptParams(), false
            );
        } else {
            // Existing Windows tasks get no parameter additions and no OS-list check, only the
            // file refresh.
            updateAutomationScriptFile(installPatchesWindowsTask, scriptFile);
        }
    }

    private void createOrUpdateLinuxPatchingAutomationTask(AutomationScriptFile scriptFile, String scriptForOs, List<OsName> osList) {
        // For example "Ubuntu" gives "execute patch installation for single Ubuntu computer".
        String linuxScriptName = String.format(COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_NAME, scriptForOs);
        AutomationTask installPatchesLinuxTask = taskHelper.getAutomationTaskByNameAndBuiltInScriptName(
                COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME, linuxScriptName);

        if (installPatchesLinuxTask == null) {
            logger.info("Create script and task to install patches on {} computer", scriptForOs);
            // New tasks get the OS list passed in, for Linux the set computed in
            // createPatchInstallationTasks.
            createLinuxPatchingAutomationTask(scriptFile, linuxScriptName, osList);
        } else {
            // Tasks created before bulkInstallEnabled existed get it here with default "false".
            // New Linux tasks get it when created, in createLinuxPatchingAutomationTask.
            addAutomationScriptParameter(installPatchesLinuxTask, "bulkInstallEnabled", this::createBulkInstallLinuxEnabledParam, "false");
            updateAutomationScriptFile(installPatchesLinuxTask, scriptFile);
            updateAutomationScriptOsList(installPatchesLinuxTask, osList);
        }
    }

    /**
     * Linux install tasks get the three common install parameters plus bulkInstallEnabled, in that
     * order.
     */
    private void createLinuxPatchingAutomationTask(AutomationScriptFile scriptFile, String linuxScriptName, List<OsName> osNames) {
        // Starts from the three common parameters and appends bulkInstallEnabled as the fourth;
        // createInstallScriptParams returns a mutable list, which makes the append possible.
        List<AutomationScriptParameter> installScriptParams = createInstallScriptParams();
        AutomationScriptParameter bulkInstallLinuxEnabled = createBulkInstallLinuxEnabledParam();
        installScriptParams.add(bulkInstallLinuxEnabled);
        // Same shared task name and description as the other install tasks, with the script name
        // telling this one apart.
        taskHelper.createAutomationTask(COMPUTER_EXECUTE_PATCH_INSTALL_TASK_NAME,
                COMPUTER_EXECUTE_PATCH_INSTALL_TASK_DESCRIPTION,
                linuxScriptName,
                COMPUTER_EXECUTE_PATCH_INSTALL_SCRIPT_DESCRIPTION,
                scriptFile.getName(), scriptFile.getPath(),
                SH,
                installScriptParams,
                osNames,
                false
        );
    }

    /**
     * Adds a named parameter to an existing task's script, and a value plus a command argument to
     * the task, but only when the script lacks a parameter with that name. A second run finds the
     * name and does nothing, so repeated starts add nothing further.
     */
    private void addAutomationScriptParameter(AutomationTask task, final String paramName, Supplier<AutomationScriptParameter> supplier, String defaultValue) {
        AutomationScript script = task.getScript();
        List<AutomationScriptParameter> parameters = script.getParameters();
        // Matches on name only; a parameter with this name but another type or required flag
        // counts as present.
        if (parameters.stream().noneMatch(p -> paramName.equals(p.getName()))) {
            // The supplier builds a new object on each call, so no two scripts share the
            // parameter.
            AutomationScriptParameter parameter = supplier.get();
            parameters.add(parameter);
            // The script is stored first, so the loop below reads the parameters as they stand
            // after that update.
            automationScriptService.update(script, true);

            // Walks the script's parameters after the update rather than reusing the local
            // parameter object, and stops at the first name match.
            for (AutomationScriptParameter param : script.getParameters()) {
                if (paramName.equals(param.getName())) {
                    // The task value links to the script's parameter, and param.getValue receives
                    // the caller's default, for example "false" for bulkInstallEnabled.
                    task.getParameters().add(new AutomationTaskParameterValue().setParameter(param).setValue(param.getValue(defaultValue)));
                    // Appends the parameter reference to the task's command; for example a command
                    // C becomes "C @bulkInstallEnabled".
                    task.setExecutionCommand(task.getExecutionCommand() + " @" + param.getName());
                    // Stops at the first match, so only one task value and one command reference
                    // are added.
                    break;
                }
            }
        }
    }

    /**
     * Optional Boolean with no value; new Linux tasks receive it as built here, while existing
     * ones get it through addAutomationScriptParameter.
     */
    private AutomationScriptParameter createBulkInstallLinuxEnabledParam() {
        return new AutomationScriptParameter().setName("bulkInstallEnabled").setRequired(false).
                setDescription("Whether to install Linux patches in a bulk").setType("Boolean");
    }

    /**
     * The three parameters every patch-install script starts with, all required strings. The list
     * is mutable, so Linux tasks can append bulkInstallEnabled.
     */
    private List<AutomationScriptParameter> createInstallScriptParams(){
        // Order is maintenenceStart, maintenanceEnd, coreServerIp; Linux callers append after
        // coreServerIp.
        List<AutomationScriptParameter> params = new ArrayList<>();

        // The parameter name is kept exactly as written, since stored scripts and task commands
        // match parameters by name.
        AutomationScriptParameter maintenanceWindowStart = new AutomationScriptParameter().setName("maintenenceStart")
                .setRequired(true).setDescription("Partial time (epoc start time) for maintenance window calculation")
                .setType("String");

        AutomationScriptParameter maintenanceWindowEnd = new AutomationScriptParameter().setName("maintenanceEnd")
                .setRequired(true).setDescription("Partial time (epoc end time) for maintenance window calculation")
                .setType("String");

        // Required on every install script, together with the two maintenance window times.
        AutomationScriptParameter coreServerIp = new AutomationScriptParameter().setName("coreServerIp")
                .setRequired(true).setDescription("Core server IP for service callback")
                .setType("String");

        params.add(maintenanceWindowStart);
        params.add(maintenanceWindowEnd);
        params.add(coreServerIp);

        return params;
    }

    /**
     * All three are optional. Location comes first here, unlike in the logs parameters.
     */
    private List<AutomationScriptParameter> createSystemStatusScriptParams(){
        // Used only by the Linux system status task, whose stored values are cleared after
        // creation.
        List<AutomationScriptParameter> params = new ArrayList<>();

        // Optional here, while Location is required in the log parameters.
        AutomationScriptParameter location = new AutomationScriptParameter().setName("Location")
                .setRequired(false).setDescription("Location to copy the results to")
                .setType("String");

        AutomationScriptParameter computerUsername = new AutomationScriptParameter().setName("Username")
                .setRequired(false).setDescription("Remote Endpoint Username")
                .setType("String");

        // Typed Password so it is handled like the other password parameters in this class.
        AutomationScriptParameter computerPassword = new AutomationScriptParameter().setName("Password")
                .setRequired(false).setDescription("Remote Endpoint Password")
                .setType("Password");

        params.add(location);
        params.add(computerUsername);
        params.add(computerPassword);

        return params;
    }

    /**
     * Three independent checks: one task with its script, and two script-only entries for Windows
     * and Linux.
     */
    private void createStartStopTasks()
    {
        // Keyed on task name and script file, like createTask. Nothing is done when the task
        // already exists.
        AutomationTask systemStatusLinux = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME, LINUX_SYSTEM_STATUS_SCRIPT_FILE);
        // Null means no task with this name and file exists; an existing task keeps its stored
        // values.
        if (systemStatusLinux == null) {
            logger.info("Create script and task for Linux system status");

            // The default name is also passed as the configured value. A file with that name in
            // the working directory would therefore be used by absolute path instead of the
            // bundled resource.
            AutomationScriptFile scriptFile = resolveAutomationScriptFile(LINUX_SYSTEM_STATUS_SCRIPT_FILE, LINUX_SYSTEM_STATUS_SCRIPT_FILE);

            // The same list object is passed to the helper and walked below to find the names
            // whose values get cleared.
            List<AutomationScriptParameter> systemStatusScriptParams = createSystemStatusScriptParams();
            // Uses the overload with separate file name and path plus a category consumer; the
            // name fills all four text arguments.
            AutomationTask automationTask = taskHelper.createAutomationTask(LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME, LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME, LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME,
                    LINUX_SYSTEM_STATUS_SCRIPT_AND_TASK_NAME, scriptFile.getName(), scriptFile.getPath(), SH, systemStatusScriptParams,
                    Collections.singletonList(OsName.ALL_LINUX), false, AutomationScriptCategory.GENERAL.createConsumerToApplyCategory());

            // clear the stored parameter values of the built-in Linux System Status task
            for (AutomationScriptParameter param : systemStatusScriptParams) {
                // Called once for each of Location, Username and Password with a null value; each
                // call returns the task, whose id the next call reuses.
                automationTask = automationTaskService.updateTaskValue(automationTask.getId(), param.getName(), null);
            }
        }

        // Checked by name only, so an existing Windows start/stop script of any form blocks
        // creation.
        if(automationScriptService.countByName(WINDOWS_START_STOP_SERVICE_SCRIPT_NAME) < 1)
        {
            logger.info("Create script for Windows start stop service");

            // A fresh list per script, so the Windows, Linux and Solaris start/stop scripts share
            // no parameter objects.
            List<AutomationScriptParameter> windowsStartStopParams = createStartStopServiceParams();
            taskHelper.createAutomationScript(
                    WINDOWS_START_STOP_SERVICE_SCRIPT_NAME,
                    WINDOWS_START_STOP_SERVICE_SCRIPT_NAME,
                    WINDOWS_START_STOP_SCRIPT_FILE,
                    BAT,
                    windowsStartStopParams,
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    AutomationScriptCategory.GENERAL.createConsumerToApplyCategory()
            );
        }

        // Linux start/stop mirrors the Windows block with type SH and ALL_LINUX.
        if(automationScriptService.countByName(LINUX_START_STOP_SERVICE_SCRIPT_NAME) < 1)
        {
            logger.info("Create script for Linux start stop service");
            List<AutomationScriptParameter> linuxStartStopParams = createStartStopServiceParams();
            taskHelper.createAutomationScript(
                    LINUX_START_STOP_SERVICE_SCRIPT_NAME,
                    LINUX_START_STOP_SERVICE_SCRIPT_NAME,
                    LINUX_START_STOP_SERVICE_SCRIPT_FILE,
                    SH,
                    linuxStartStopParams,
                    Collections.singletonList(ALL_LINUX),
                    false,
                    AutomationScriptCategory.GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Despite its name this script takes the log parameters Password, Username and Location, not
     * the system-status ones.
     */
    private void createCollectSystemStatusDetailsInLogScriptOnly() {
        if(automationScriptService.countByName(LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_NAME) < 1)
        {
            // Fresh log parameters, so this script shares no objects with the Linux log script.
            List<AutomationScriptParameter> linuxLogsParams = createLogsParams();
            taskHelper.createAutomationScript(
                    LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_NAME,
                    LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_NAME,
                    LINUX_SYSTEM_STATUS_DETAILS_LOG_SCRIPT_FILE,
                    SH,
                    linuxLogsParams,
                    Collections.singletonList(ALL_LINUX),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Both AIX scripts use the same file. They differ only by name and by the default value of the
     * Action parameter.
     */
    private void createAIXDownloadScripts() {
        // The check script passes true, so Action defaults to "check", and receives category
        // GENERAL through the consumer.
        if(automationScriptService.countByName(AIX_CHECK_PATCH_AVAIL_SCRIPT_NAME) < 1) {
            taskHelper.createAutomationScript(
                    AIX_CHECK_PATCH_AVAIL_SCRIPT_NAME,
                    AIX_CHECK_PATCH_AVAIL_SCRIPT_NAME,
                    AIX_PATCH_DOWN_AVAIL_SCRIPT_FILE,
                    SH,
                    createAIXDownParams(true),
                    Collections.singletonList(ALL_AIX),
                    false,
                    GENERAL.createConsumerToApplyCategory()
            );
        }

        // The download script passes false, so Action defaults to "download".
        if(automationScriptService.countByName(AIX_DOWN_PATCH_AVAIL_SCRIPT_NAME) < 1) {
            // This call uses the overload without a category consumer, unlike the check script
            // above.
            taskHelper.createAutomationScript(
                    AIX_DOWN_PATCH_AVAIL_SCRIPT_NAME,
                    AIX_DOWN_PATCH_AVAIL_SCRIPT_NAME,
                    AIX_PATCH_DOWN_AVAIL_SCRIPT_FILE,
                    SH,
                    createAIXDownParams(false),
                    Collections.singletonList(ALL_AIX),
                    false
            );
        }
    }

    /**
     * Action defaults to "check" when toCheck is true and to "download" otherwise. PatchesList has
     * no default and is required.
     */
    private List<AutomationScriptParameter> createAIXDownParams(final boolean toCheck) {
        List<AutomationScriptParameter> params = new ArrayList<>();

        // The default is chosen per call; for example createAIXDownParams(false) gives Action
        // "download".
        AutomationScriptParameter actionParam = new AutomationScriptParameter().setName("Action").setRequired(true)
                .setDescription("check/download").setType("String").setValue(toCheck ? "check" : "download");

        // No default is set, so each run has to supply the patch list.
        AutomationScriptParameter listParam = new AutomationScriptParameter().setName("PatchesList")
                .setRequired(true).setDescription("Space-separated list of patches")
                .setType("String");

        params.add(actionParam);
        params.add(listParam);

        return params;
    }

    /**
     * One name for all four text arguments; the task and script target ALL_WINDOWS and are keyed
     * on disabling-IPV6.ps1.
     */
    private void createWindowsDisableIpv6Task() {
        createTask(
                WINDOWS_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                WINDOWS_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                WINDOWS_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                WINDOWS_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                PS1,
                WINDOWS_DISABLE_IPV6_SCRIPT_FILE,
                Collections.singletonList(ALL_WINDOWS)
        );
    }

    /**
     * Restricted to Red Hat Enterprise, Oracle, Alma and Rocky instead of all Linux.
     */
    private void createLinuxDisableIpv6Task() {
        // List.of gives an immutable four-element list; createTask passes it through to the helper
        // unchanged.
        createTask(
                LINUX_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                LINUX_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                LINUX_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                LINUX_DISABLE_IPV6_SCRIPT_AND_TASK_NAME,
                SH,
                LINUX_DISABLE_IPV6_SCRIPT_FILE,
                List.of(LINUX_RED_HAT_ENTERPRISE, LINUX_ORACLE, LINUX_ALMA, LINUX_ROCKY)
        );
    }

    /**
     * Creates the log rotation script once, checked by name; there is no task and no later update.
     */
    private void configureUpdaterUtilityLogRotationTask() {
        if(automationScriptService.countByName(LINUX_PATCH_LOG_ROTATION_SCRIPT_NAME) < 1) {

            // A one-element list built with an initializer block, which makes an anonymous
            // ArrayList subclass with capacity 1.
            List<AutomationScriptParameter> params = new ArrayList<AutomationScriptParameter>(1) {{
                // The single parameter is optional with default "false".
                add(new AutomationScriptParameter().setName("StartService").setRequired(false).
                        setDescription("Whether to start scheduler service").setType("Boolean").
                        setValue("false"));
            }};

            // Exit codes 1, 2 and 95 are all failures; 95 marks an unsupported OS, as in the Linux
            // reboot scripts.
            Consumer<AutomationScript> consumer = s -> {
                List<AutomationScriptExitCode> exitCodes = s.getExitCodes();
                exitCodes.add(new AutomationScriptExitCode().setCode(1).setSuccess(FALSE).setDescription("General error"));
                exitCodes.add(new AutomationScriptExitCode().setCode(2).setSuccess(FALSE).setDescription("Service failed"));
                exitCodes.add(new AutomationScriptExitCode().setCode(95).setSuccess(FALSE).setDescription("Unsupported OS"));

                // GENERAL is set inside the consumer with the exit codes, as in the other
                // hand-written consumers.
                s.setCategory(GENERAL);
            };

            // The description passed here differs from the name, unlike most script-only entries
            // in this class.
            taskHelper.createAutomationScript(
                    LINUX_PATCH_LOG_ROTATION_SCRIPT_NAME,
                    LINUX_PATCH_LOG_ROTATION_SCRIPT_DESC,
                    LINUX_PATCH_LOG_ROTATION_SCRIPT_FILE,
                    SH,
                    params,
                    Collections.singletonList(OsName.ALL_LINUX),
                    false,
                    consumer
            );
        }
    }

    /**
     * Reset WUA task and script share name and description; the key is the name plus
     * reset-windows-update.ps1.
     */
    private void createResetWindowsUpdateTask() {
        createTask(
                WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_NAME,
                WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_DESC,
                WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_NAME,
                WINDOWS_RESET_UPDATE_SCRIPT_AND_TASK_DESC,
                PS1,
                WINDOWS_RESET_UPDATE_SCRIPT_FILE,
                Collections.singletonList(ALL_WINDOWS)
        );
    }

    /**
     * Keyed on its own name plus register-windows-to-wsus.ps1, so it does not collide with the
     * batch variant, which has a different name and file.
     */
    private void createRegisterWindowsToWsusTask() {
        createTask(
                WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_NAME,
                WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_DESC,
                WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_NAME,
                WINDOWS_REGISTER_TO_WSUS_SCRIPT_AND_TASK_DESC,
                PS1,
                WINDOWS_REGISTER_TO_WSUS_SCRIPT_FILE,
                Collections.singletonList(ALL_WINDOWS)
        );
    }

    /**
     * The batch variant, type BAT, keyed on windows-update-reset-auth-wsus.bat.
     */
    private void createWindowsUpdateResetAuthorizationWithWSUSTask() {
        createTask(
                WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_NAME,
                WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_DESC,
                WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_NAME,
                WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_AND_TASK_DESC,
                BAT,
                WINDOWS_UPDATE_RESET_AUTH_WSUS_SCRIPT_FILE,
                Collections.singletonList(ALL_WINDOWS)
        );
    }

    /**
     * The license check task targets ALL_WINDOWS with a PowerShell file, and gets category GENERAL
     * from createTask.
     */
    private void createWindowsGetActivationTask() {
        createTask(
                WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_NAME,
                WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_DESC,
                WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_NAME,
                WINDOWS_GET_ACTIVATION_SCRIPT_AND_TASK_DESC,
                PS1,
                WINDOWS_GET_ACTIVATION_SCRIPT_FILE,
                Collections.singletonList(ALL_WINDOWS)
        );
    }

    /**
     * Both are optional; the description text gives the allowed AutomaticDownload values.
     */
    private List<AutomationScriptParameter> createWsusPreReqsParams(){
        // Used only by the WSUS prerequisites script.
        List<AutomationScriptParameter> params = new ArrayList<>();

        AutomationScriptParameter fullAddressWsus = new AutomationScriptParameter().setName("WSUSAddress")
                .setRequired(false).setDescription("Change WSUS URL")
                .setType("String");

        // Stored as a String; per its description the intended values are 2 or 3, and nothing here
        // checks them.
        AutomationScriptParameter downloadSettings = new AutomationScriptParameter().setName("AutomaticDownload")
                .setRequired(false).setDescription(" 2: notify for download + install or 3: auto download and notify for install")
                .setType("String");

        params.add(fullAddressWsus);
        params.add(downloadSettings);

        return params;
    }

    /**
     * Creates only the WSUS prerequisites batch script with its two optional parameters.
     */
    private void createWsusPreReqsScriptOnly() {
        if(automationScriptService.countByName(WSUS_SETUP_PRE_REQS_SCRIPT_NAME) < 1)
        {
            // Built only inside the branch, so the list exists only when a script is created.
            List<AutomationScriptParameter> wsusPreReqsParams = createWsusPreReqsParams();
            taskHelper.createAutomationScript(
                    WSUS_SETUP_PRE_REQS_SCRIPT_NAME,
                    WSUS_SETUP_PRE_REQS_SCRIPT_NAME,
                    WSUS_SETUP_PRE_REQS_SCRIPT_FILE,
                    BAT,
                    wsusPreReqsParams,
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    AutomationScriptCategory.GENERAL.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Unlike the other script-only steps, this one also ensures a task over the script.
     */
    private void createWsusLessPreReqsScriptOnly() {
        // Script and task share one name. The task gets its own description, which differs from
        // the script's.
        AutomationScript automationScript = automationScriptService.getByName(WSUS_LESS_SETUP_PRE_REQS_SCRIPT_AND_TASK_NAME);
        // Null means no script with this name; the new script has no parameters, since null is
        // passed for them.
        if (automationScript == null) {
            // The helper's return value is kept so the task step below has a script even on a
            // fresh install.
            automationScript = taskHelper.createAutomationScript(
                    WSUS_LESS_SETUP_PRE_REQS_SCRIPT_AND_TASK_NAME,
                    WSUS_LESS_SETUP_PRE_REQS_SCRIPT_AND_TASK_NAME,
                    WSUS_LESS_SETUP_PRE_REQS_SCRIPT_FILE,
                    BAT,
                    null,
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    AutomationScriptCategory.GENERAL.createConsumerToApplyCategory()
            );
        }

        // Runs whether the script was just created or already existed, so a missing task is
        // restored over an existing script.
        createNewTaskBasedOnExistingScript(WSUS_LESS_SETUP_PRE_REQS_SCRIPT_AND_TASK_NAME, WSUS_LESS_SETUP_PRE_REQS_TASK_DESC, automationScript, false);
    }

    /**
     * Creates the WSUS SSL script once, checked by name alone; no task is made.
     */
    private void createWsusSslCertificateScript(){
        if(automationScriptService.countByName(WSUS_SSL_CERTIFICATE_SCRIPT_NAME_AND_DESC) < 1){
            // Two failure codes, 1 and 2, then category GENERAL; this consumer has one code fewer
            // than the push-certificate one.
            Consumer<AutomationScript> consumer = s -> {
                List<AutomationScriptExitCode> exitCodes = s.getExitCodes();
                exitCodes.add(new AutomationScriptExitCode().setCode(1).setSuccess(FALSE).setDescription("General error"));
                exitCodes.add(new AutomationScriptExitCode().setCode(2).setSuccess(FALSE).setDescription("Download failed"));

                s.setCategory(GENERAL);
            };

            // Starts from the common Username, API_Key and URL parameters and adds
            // Certificate_Name as the fourth.
            List<AutomationScriptParameter> params = createCommonCertParams();
            // Required String added after URL, making four parameters.
            AutomationScriptParameter certificateName = new AutomationScriptParameter().setName("Certificate_Name")
                    .setRequired(true).setDescription("Certificate name")
                    .setType("String");
            params.add(certificateName);

            taskHelper.createAutomationScript(
                    WSUS_SSL_CERTIFICATE_SCRIPT_NAME_AND_DESC,
                    WSUS_SSL_CERTIFICATE_SCRIPT_NAME_AND_DESC,
                    WSUS_SSL_CERTIFICATE_SCRIPT_FILE,
                    PS1,
                    params,
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    consumer
            );
        }
    }

    /**
     * Two createTask calls for LINUX_SUSE: upgrade and undo, each with its own file as part of the
     * key.
     */
    private void createSuseUpgradeAndDowngradeTasks() {
        createTask(
                SUSE_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SH,
                SUSE_UPGRADE_SP_SCRIPT_FILE,
                Collections.singletonList(LINUX_SUSE)
        );

        // Undo is keyed on suse_undo_upgrade_with_parameters.sh, so the two tasks never match each
        // other.
        createTask(
                SUSE_UNDO_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UNDO_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UNDO_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SUSE_UNDO_UPGRADE_SP_SCRIPT_AND_TASK_NAME_AND_DESC,
                SH,
                SUSE_UNDO_UPGRADE_SP_SCRIPT_FILE,
                Collections.singletonList(LINUX_SUSE)
        );
    }

    /**
     * All three are required; the address has type "IP" rather than "String".
     */
    private List<AutomationScriptParameter> createVCenterParams() {
        // Order is VCenterIP, VCenterUser, VCenterPassword; used only by the snapshot script.
        List<AutomationScriptParameter> params = new ArrayList<>();

        AutomationScriptParameter vCenterIP = new AutomationScriptParameter().setName("VCenterIP")
                .setRequired(true).setDescription("IP of VCenter")
                .setType("IP");

        AutomationScriptParameter vCenterUser = new AutomationScriptParameter().setName("VCenterUser")
                .setRequired(true).setDescription("User for VCenter")
                .setType("String");

        // Typed Password like the other secret parameters in this class.
        AutomationScriptParameter vCenterPassword = new AutomationScriptParameter().setName("VCenterPassword")
                .setRequired(true).setDescription("Password for VCenter")
                .setType("Password");

        params.add(vCenterIP);
        params.add(vCenterUser);
        params.add(vCenterPassword);

        return params;
    }

    /**
     * Creates the snapshot script once, checked by name; no task is made from it.
     */
    private void createVCenterSnapshotPreScript() {
        if(automationScriptService.countByName(WINDOWS_VCENTER_SNAPSHOT_SCRIPT_NAME) < 1)
        {
            logger.info("Create script for VCenter snapshot");

            // Two codes come from BranoviaExitCode, narrowed to int; 82 and 87 are given directly.
            // All four are failures.
            Consumer<AutomationScript> consumer = s -> {
                List<AutomationScriptExitCode> exitCodes = s.getExitCodes();
                exitCodes.add(new AutomationScriptExitCode().setCode((int) BranoviaExitCode.GENERAL_ERROR.getValue()).setSuccess(FALSE).setDescription("General error"));
                exitCodes.add(new AutomationScriptExitCode().setCode(82).setSuccess(FALSE).setDescription("Timestamp issue"));
                exitCodes.add(new AutomationScriptExitCode().setCode(87).setSuccess(FALSE).setDescription("Argument missing"));
                exitCodes.add(new AutomationScriptExitCode().setCode((int) BranoviaExitCode.WRONG_POWERSHELL_VERSION.getValue()).setSuccess(FALSE).setDescription("Wrong PowerShell version"));
            };

            // Passes a fresh list from createVCenterParams directly as the parameters.
            taskHelper.createAutomationScript(
                    WINDOWS_VCENTER_SNAPSHOT_SCRIPT_NAME,
                    WINDOWS_VCENTER_SNAPSHOT_SCRIPT_NAME,
                    WINDOWS_VCENTER_SNAPSHOT_SCRIPT_FILE,
                    PS1,
                    createVCenterParams(),
                    Collections.singletonList(ALL_WINDOWS),
                    false,
                    consumer
            );
        }
    }

    /**
     * Looked up with getByName and compared to null, so only an existing script with exactly this
     * name blocks creation.
     */
    private void createRegisterLinuxLocalRepositoryTask() {
        // Creates the script only, with category INTERNAL_SCRIPT; no task is built on it here.
        AutomationScript automationScript = automationScriptService.getByName(REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_NAME);
        if (automationScript == null) {
            // The description here is a separate constant, not the name, and the OS list covers
            // four named Linux distributions.
            taskHelper.createAutomationScript(
                    REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_NAME,
                    REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_DESCRIPTION,
                    REGISTER_LINUX_LOCAL_REPOSITORY_SCRIPT_FILE,
                    SH,
                    createLinuxRegisterLocalRepositoryParams(),
                    List.of(LINUX_RED_HAT_ENTERPRISE, LINUX_ALMA, LINUX_ORACLE, LINUX_UBUNTU),
                    false,
                    INTERNAL_SCRIPT.createConsumerToApplyCategory()
            );
        }
    }

    /**
     * Returns a new one-element mutable list on each call.
     */
    private List<AutomationScriptParameter> createLinuxRegisterLocalRepositoryParams() {
        List<AutomationScriptParameter> params = new ArrayList<>();

        // The only parameter, and required; its value is the repository IP or hostname.
        AutomationScriptParameter localRepositoryAddress = new AutomationScriptParameter()
                .setName("RepoAddress")
                .setRequired(true)
                .setDescription("Configures the system to use a Acmeware Local Repository Server. Expects Repository IP or Hostname")
                .setType("String");

        // Added alone, so the script has exactly one parameter.
        params.add(localRepositoryAddress);

        return params;
    }
}
