/*
 * Declares workflow operations: create, read, update and delete by id, a default-flag-only update,
 * pre and post task lookups by workflow id, lookup by OS name and default flag, a name-uniqueness
 * check, and create-if-absent helpers.
 */
package com.branovia.management.patch.workflow.management.api.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;

import java.util.List;

public interface WorkFlowService {
    List<WorkFlow> readAll();

    WorkFlow create(WorkFlow workFlow);

    WorkFlow update(Long id, WorkFlow updateWorkFlow);

    WorkFlow updateDefaultOnly(long id);

    WorkFlow read(Long id);

    /**
     * Only delete declares a checked PermissionException; its flag selects how the instance is
     * treated.
     */
    void delete(Long id,boolean isPgInstance) throws PermissionException;

    List<AutomationTask> getPrePatchingTasks(Long workFlowId);
    List<AutomationTask> getPostPatchingTasks(Long workFlowId);
    void createDefaultWorkflowIfAbsent();

    WorkFlow readByOsNameAndDefaultValue(OsName osName, boolean isDefault);

    boolean validateNameUniqueness(String workFlowName, Long workFlowId);

    WorkFlow createWorkflowIfAbsent(WorkFlow workFlow);
}
