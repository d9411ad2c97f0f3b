/*
 * Declares how activity records are created for each stage of running a workflow on an endpoint:
 * pre-patching, patching, post-patching, and a failed patching outcome. The pre and post variants
 * identify the endpoint by id, while patching and failure take the endpoint state holder. Patching
 * also receives a maintenance-window check result and a data file.
 */
package com.branovia.management.patch.workflow.management.api.services;

import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowPgComputerState;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.Activity;

public interface WorkFlowActivityService {
    Activity createPrePatchingWorkFlowExecutionOnEndpointActivity(WorkFlow workFlow, Long endpointId);

    Activity createPatchingWorkFlowExecutionOnEndpointActivity(WorkFlow workFlow,
                                                               WorkFlowPgComputerState endpoint,
                                                               MaintenanceWindowsCheckResponse maintenanceWindowsCheckResponse,
                                                               DataFile dataFile);
    /**
     * Besides the workflow and endpoint id, this variant takes an action id.
     */
    Activity createPostPatchingWorkFlowExecutionOnEndpointActivity(Long actionId, WorkFlow workFlow,
                                                                   Long endpointId);

    /**
     * activityId is a primitive long, so callers must pass a value and cannot pass null.
     */
    Activity createFailedPatchingActivity(WorkFlow workFlow,
                                          WorkFlowPgComputerState endpointServer,
                                          long activityId, String message);
}
