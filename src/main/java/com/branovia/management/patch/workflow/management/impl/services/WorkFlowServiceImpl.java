/*
 * Stores patch workflows in the repository. Each create or update stamps the logged-in user and
 * the current time, and turns the comma-separated pre- and post-patching task id strings into task
 * lists. For Solaris and AIX it also attaches the built-in install-patches task as the workflow's
 * action. Updates and deletes first ask the remediation service whether an active plan uses the
 * workflow, and refuse if one does. updateDefaultOnly clears the OS's current default before
 * setting the new one. createDefaultWorkflowIfAbsent seeds or promotes a default for Windows,
 * Linux, Solaris and AIX, and adds a check-and-reboot post task on Windows and Linux.
 */
package com.branovia.management.patch.workflow.management.impl.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.management.patch.workflow.management.impl.repositories.WorkFlowRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.properties.BranoviaProperties;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class WorkFlowServiceImpl implements WorkFlowService {

    @Autowired
    WorkFlowRepository wfRepo;
    /**
     * Injected as a lazy proxy, so the remediation service bean is resolved on first call rather
     * than while this service is being built.
     */
    @Autowired
    @Lazy
    RemediationService rpService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private AutomationTaskService automationTaskService;
    @Autowired
    private AutomationTaskHelper taskHelper;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @PermitAll
    @Transactional
    public WorkFlow createWorkflowIfAbsent(WorkFlow workFlow) {
        WorkFlow persisted = wfRepo.findByNameAndOsName(workFlow.getName(), workFlow.getOsName());
        return persisted == null ? create(workFlow) : persisted;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<WorkFlow> readAll() {
        return wfRepo.findAll();
    }

    @Override
    @PermitAll
    @Transactional
    public WorkFlow create(final WorkFlow workFlow) {
        final Date now = timeService.readCurrentDate();
        final AppUser user = authorizationService.readLoggedInUser();
        final String prePatchingTasksOrder = workFlow.getPrePatchingTasksOrder();
        final String postPatchingTasksOrder = workFlow.getPostPatchingTasksOrder();
        workFlow.setPrePatchingTasks(populateTasksListByIds(prePatchingTasksOrder));
        workFlow.setPostPatchingTasks(populateTasksListByIds(postPatchingTasksOrder));

        // Only Solaris and AIX workflows get an action here. For other OSes getActionForWorkflow
        // returns null, and whatever action the object carries is left as it is.
        AutomationTask action = getActionForWorkflow(workFlow);
        if (null != action) {
            workFlow.setAction(action);
        }
        workFlow.setModifiedBy(user);
        workFlow.setCreatedBy(user);
        workFlow.setModificationTime(now);
        workFlow.setCreationTime(now);
        return wfRepo.save(workFlow);
    }

    @Override
    @PermitAll
    @Transactional
    public WorkFlow update(final Long id, final WorkFlow newWF) {
        WorkFlow wf = wfRepo.findById(id).orElse(null);
        if (wf == null) {
            throw new IllegalArgumentException("Workflow does not exist: " + id);
        }
        // All three checks run before any field changes, so a rejected update leaves the loaded
        // row untouched. The OS check calls equals on the new value, so newWF must carry an OS.
        if (!newWF.getOsName().equals(wf.getOsName())) {
            throw new IllegalArgumentException(
                    "Operating system cannot be edited for a workflow");
        }
        if (rpService.checkIfWorkflowUsedByActiveRemediationPlan(wf)) {
            String msg = "Workflow '" + wf.getName() + "' is used by remediation plans and cannot be edited.";
            throw new IllegalArgumentException(msg);
        }

        final Date now = timeService.readCurrentDate();
        final AppUser user = authorizationService.readLoggedInUser();
        final String prePatchingTasksOrder = newWF.getPrePatchingTasksOrder();
        final String postPatchingTasksOrder = newWF.getPostPatchingTasksOrder();
        // The stored row keeps its old order strings until they are copied below, so the derived
        // lists and the strings they come from are replaced together.
        wf.setPrePatchingTasks(populateTasksListByIds(prePatchingTasksOrder));
        wf.setPostPatchingTasks(populateTasksListByIds(postPatchingTasksOrder));
        wf.setPrePatchingTasksOrder(prePatchingTasksOrder);
        wf.setPostPatchingTasksOrder(postPatchingTasksOrder);
        // Creator, creation time and OS stay as first saved; only these fields and the
        // modification stamp change.
        wf.setName(newWF.getName());
        wf.setDescription(newWF.getDescription());
        wf.setDefault(newWF.isDefault());
        wf.setModifiedBy(user);
        wf.setModificationTime(now);

        AutomationTask action = getActionForWorkflow(wf);
        if (null != action) {
            wf.setAction(action);
        }

        wf = wfRepo.save(wf);
        return wf;
    }

    @Override
    @PermitAll
    @Transactional
    public WorkFlow updateDefaultOnly(long id) {
        // If wf is already the default, the lookup finds that row and sets it false, but
        // setDefault(true) on wf is saved last, so it ends up as the default.
        WorkFlow wf = wfRepo.findById(id).orElse(null);
        final WorkFlow defaultWorkFlow = wfRepo.findByOsNameAndIsDefault(wf.getOsName(), true);
        if (defaultWorkFlow != null) {
            defaultWorkFlow.setDefault(false);
            wfRepo.save(defaultWorkFlow);
        }

        wf.setDefault(true);
        wf = wfRepo.save(wf);

        return wf;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public WorkFlow read(Long id) {
        return wfRepo.findById(id).orElse(null);
    }

    @Override
    @PermitAll
    @Transactional
    public void delete(Long id, boolean force) throws PermissionException {
        // An unknown id is a silent no-op rather than an error.
        final WorkFlow wf = wfRepo.findById(id).orElse(null);
        if (wf == null) {
            return;
        }

        // force only lifts the ban on deleting a default and the need for some default to exist;
        // the active-plan check below applies either way.
        if (!force && wf.isDefault()) {
            throw new IllegalArgumentException("Default workflow '" + wf.getName() + "' cannot be deleted");
        }

        OsName wfOs = wf.getOsName();
        if (rpService.checkIfWorkflowUsedByActiveRemediationPlan(wf)) {
            String msg = "Workflow '" + wf.getName() + "' is used by remediation plans and cannot be deleted.";
            throw new IllegalArgumentException(msg);
        }

        // Steps of inactive plans that point at this workflow are moved to the OS default, so
        // they don't keep a reference to the deleted row. With force and no other default, those
        // steps are left untouched.
        WorkFlow defaultWorkflow = readByOsNameAndDefaultValue(wfOs, true);
        // Comparing ids stops steps from being reassigned to the very workflow being deleted when
        // force removes the default itself.
        if (defaultWorkflow != null && !defaultWorkflow.getId().equals(wf.getId())) {
            rpService.readNotActiveRemediationPlanByWorkflow(wf)
                    .stream()
                    .map(RemediationPlan::getRemediationCycle)
                    .filter(Objects::nonNull)
                    .flatMap(rs -> rs.getSteps().stream())
                    .filter(cycleStep -> wf.getId().equals(cycleStep.getWorkFlow().getId()))
                    .forEach(cycleStep -> cycleStep.setWorkFlow(defaultWorkflow));
        } else if (!force) {
            throw new IllegalStateException("Does not exist a default workflow for OS: " + wfOs);
        }

        wfRepo.delete(wf);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AutomationTask> getPrePatchingTasks(final Long id) {
        // An id with no row makes Optional.get throw NoSuchElementException; unlike read, this
        // method never returns null.
        return wfRepo.findById(id).get().getPrePatchingTasks();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AutomationTask> getPostPatchingTasks(final Long id) {
        return wfRepo.findById(id).get().getPostPatchingTasks();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public WorkFlow readByOsNameAndDefaultValue(OsName osName, boolean isDefault) {
        return wfRepo.findByOsNameAndIsDefault(osName, isDefault);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean validateNameUniqueness(String wfName, Long id) {
        // Names match ignoring case. Example: a single match with id 4 gives true when id is 4 (a
        // workflow keeping its own name) and false when id is null or any other value. Two or more
        // matches give false.
        final List<WorkFlow> wfList = wfRepo.findByNameIgnoreCase(wfName);
        if (wfList.isEmpty()) {
            return true;
        } else if (wfList.size() == 1) {
            final WorkFlow wf = wfList.get(0);
            return wf.getId().equals(id);
        } else {
            return false;
        }
    }

    @Override
    @PermitAll
    @Transactional
    public void createDefaultWorkflowIfAbsent() {
        // Each helper is keyed on its own OS, so running this on every start only fills in the OS
        // families that still lack a default.
        createWindowsDefaultWorkflow();
        createLinuxDefaultWorkflow();
        createSolarisDefaultWorkflow();
        createAixDefaultWorkflow();
    }

    private void createAixDefaultWorkflow() {
        final WorkFlow aixDefault = wfRepo.findByOsNameAndIsDefault(OsName.ALL_AIX, true);
        if (aixDefault == null) {
            // With no AIX default, an existing workflow of this name in any case is promoted
            // instead of creating a second one. Only the first of several matches is used.
            final List<WorkFlow> workFlows = wfRepo.findByNameIgnoreCase("Patch AIX no Reboot");
            if (workFlows == null || workFlows.isEmpty()) {
                final WorkFlow wf = new WorkFlow();
                wf.setDefault(true);
                wf.setName("Patch AIX no Reboot");
                wf.setDescription("Automatically created by the system");
                wf.setOsName(OsName.ALL_AIX);
                create(wf);
            } else {
                final WorkFlow aixDefaultFlow = workFlows.get(0);
                updateDefaultOnly(aixDefaultFlow.getId());
            }
        }
    }

    private void createSolarisDefaultWorkflow() {
        final WorkFlow solarisDefault = wfRepo.findByOsNameAndIsDefault(OsName.ALL_SOLARIS, true);
        if (solarisDefault == null) {
            // Same order as the AIX helper: keep an existing default, else promote the first
            // same-named workflow, else create one. create then fills in the Solaris install
            // script task as its action.
            final List<WorkFlow> workFlows = wfRepo.findByNameIgnoreCase("Patch Solaris no Reboot");
            if (workFlows == null || workFlows.isEmpty()) {
                final WorkFlow wf = new WorkFlow();
                wf.setDefault(true);
                wf.setName("Patch Solaris no Reboot");
                wf.setDescription("Automatically created by the system");
                wf.setOsName(OsName.ALL_SOLARIS);
                create(wf);
            } else {
                final WorkFlow solarisDefaultFlow = workFlows.get(0);
                updateDefaultOnly(solarisDefaultFlow.getId());
            }
        }
    }

    private void createLinuxDefaultWorkflow() {
        final WorkFlow linuxDefault = wfRepo.findByOsNameAndIsDefault(OsName.ALL_LINUX, true);
        // The task and the name lookup are fetched before the branch because all three cases use
        // them.
        final AutomationTask checkAndRebootLinuxTask = getCheckAndRebootLinuxTask();
        final List<WorkFlow> workFlows = wfRepo.findByNameIgnoreCase("Patch Linux with Reboot if needed");
        if (linuxDefault == null) {
            if (workFlows == null || workFlows.isEmpty()) {
                // there is no default linux workflow and no workflow with the same name, so we create a new one
                final WorkFlow wf = new WorkFlow();
                wf.setDefault(true);
                wf.setName("Patch Linux with Reboot if needed");
                wf.setDescription("Automatically created by the system");
                wf.setOsName(OsName.ALL_LINUX);
                // The task is appended to the order string before create, because create rebuilds
                // the post-patching list from that string.
                addPostTaskIfAbsent(checkAndRebootLinuxTask, wf);
                create(wf);
            } else {
                // there is no default linux workflow, but there is a workflow with the same name, so we update it
                final WorkFlow linuxDefaultFlow = workFlows.get(0);
                // The promoted row is changed before updateDefaultOnly saves it, so the added task
                // is saved with that save.
                addPostTaskIfAbsent(checkAndRebootLinuxTask, linuxDefaultFlow);
                updateDefaultOnly(linuxDefaultFlow.getId());
            }
        } else {
            // there is a default linux workflow; make sure the workflow with the same name has the reboot task
            if (!workFlows.isEmpty()) {
                addPostTaskIfAbsent(checkAndRebootLinuxTask, workFlows.get(0));
            }
        }
    }

    /**
     * Keeps the list and the order string in step. The id is appended only if the list lacks the
     * task, with a comma unless the string is empty. Example: order "3,5" with task id 7 gives
     * "3,5,7"; an empty order gives "7".
     */
    private static void addPostTaskIfAbsent(final AutomationTask postTask, final WorkFlow workFlow) {
        final List<AutomationTask> postTasks = workFlow.getPostPatchingTasks();
        if (!postTasks.contains(postTask)) {
            postTasks.add(postTask);
            final String postPatchingTasksOrder = workFlow.getPostPatchingTasksOrder();
            workFlow.setPostPatchingTasksOrder(postPatchingTasksOrder + (postPatchingTasksOrder.isEmpty() ? "" : ",") +
                    postTask.getId().toString());
        }
    }

    private void createWindowsDefaultWorkflow() {
        final WorkFlow windowsDefault = wfRepo.findByOsNameAndIsDefault(OsName.ALL_WINDOWS, true);
        // Follows the same three cases as the Linux helper, using the Windows check-and-reboot
        // task.
        final AutomationTask checkAndRebootWindowsTask = getCheckAndRebootWindowsTask();
        final List<WorkFlow> workFlows = wfRepo.findByNameIgnoreCase("Patch Windows with Reboot if needed");
        if (windowsDefault == null) {
            if (workFlows == null || workFlows.isEmpty()) {
                // there is no default windows workflow and no workflow with the same name, so we create a new one
                final WorkFlow wf = new WorkFlow();
                wf.setDefault(true);
                wf.setName("Patch Windows with Reboot if needed");
                wf.setDescription("Automatically created by the system");
                wf.setOsName(OsName.ALL_WINDOWS);
                addPostTaskIfAbsent(checkAndRebootWindowsTask, wf);
                create(wf);
            } else {
                // there is no default windows workflow, but there is a workflow with the same name, so we update it
                final WorkFlow winDefaultFlow = workFlows.get(0);
                addPostTaskIfAbsent(checkAndRebootWindowsTask, winDefaultFlow);
                updateDefaultOnly(winDefaultFlow.getId());
            }
        } else {
            // there is a default windows workflow; make sure the workflow with the same name has the reboot task
            if (!workFlows.isEmpty()) {
                addPostTaskIfAbsent(checkAndRebootWindowsTask, workFlows.get(0));
            }
        }
    }

    /**
     * Solaris and AIX map to their configured script file names. Every other OS gets null, which
     * getActionForWorkflow turns into no action.
     */
    private String getScriptFileName(WorkFlow wf) {
        return OsName.ALL_SOLARIS.equals(wf.getOsName())
                ? branoviaProperties.getInstallPatchesSolarisScriptFileName()
                : OsName.ALL_AIX.equals(wf.getOsName())
                ? branoviaProperties.getInstallPatchesAixScriptFileName() : null;
    }

    /**
     * Null or blank input gives an empty list. Each comma-separated entry must be a plain decimal
     * id, or Long.parseLong throws NumberFormatException. An id with no task throws
     * IllegalArgumentException. Tasks pass through a set, so a repeated id yields one entry.
     */
    private List<AutomationTask> populateTasksListByIds(final String tasksOrderString) {
        Set<AutomationTask> tasksSet = new HashSet<>();
        List<AutomationTask> tasksList = new LinkedList<>();
        if (null == tasksOrderString || 0 == tasksOrderString.trim().length()) {
            return tasksList;
        }
        String[] ids = tasksOrderString.split(",");
        for (String id : ids) {
            AutomationTask automationTask = automationTaskService.read(Long.parseLong(id), true);
            if (automationTask == null) {
                String msg = "Wrong task id passed in pre or post patching tasks list";
                throw new IllegalArgumentException(msg);
            }
            tasksSet.add(automationTask);
        }
        tasksList.addAll(tasksSet);
        return tasksList;
    }

    /**
     * Both OSes use the same fixed task name; only the built-in script file tells the Solaris and
     * AIX tasks apart.
     */
    private AutomationTask getActionForWorkflow(final WorkFlow wf) {
        final String scriptFileName = getScriptFileName(wf);
        return scriptFileName == null
                ? null
                : taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
                        "execute patch installation for single computer",
                        scriptFileName
                );
    }

    /**
     * This fixed name and script pair is how the helper finds the built-in Linux reboot task.
     */
    private AutomationTask getCheckAndRebootLinuxTask() {
        return taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
                "Check if Linux Reboot is Required and Reboot if Needed",
                "linux_check_and_reboot.sh"
        );
    }
    private AutomationTask getCheckAndRebootWindowsTask() {
        return taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
                "Check if Windows Reboot is Required and Reboot if Needed",
                "windows_check_and_reboot.ps1"
        );
    }
}
