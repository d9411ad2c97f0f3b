/*
 * Maps between WorkFlow entities and WorkFlowDto in both directions. Going to a DTO copies the
 * plain fields, reduces user references to full names, and reduces times and the OS to simple
 * values. It also queries the remediation and auto-RP rule services for each workflow to fill in
 * active plans, the editable flag and the rules. Going to an entity copies only the
 * client-editable fields.
 */
package com.branovia.management.patch.workflow.management.impl.controllers;

import com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto;
import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.AutoRPRuleService;
import com.branovia.patchgovernance.services.RemediationService;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkFlowConverter {

    @Autowired
    RemediationService rpService;

    @Autowired
    AutoRPRuleService autoRPRuleService;

    /**
     * Keeps the input order. Each element triggers two service queries inside convertToDto.
     */
    public List<WorkFlowDto> converToDtos(List<WorkFlow> wfs) {
        List<WorkFlowDto> dtos = new LinkedList<>();
        for (WorkFlow wf : wfs) {
            dtos.add(convertToDto(wf));
        }
        return dtos;
    }

    public WorkFlowDto convertToDto(WorkFlow wf) {
        WorkFlowDto wfDto = new WorkFlowDto();
        wfDto.setName(wf.getName());
        wfDto.setDescription(wf.getDescription());
        wfDto.setDefaultWorkFlow(wf.isDefault());
        wfDto.setId(wf.getId());
        wfDto.setPostPatchingTasksOrder(wf.getPostPatchingTasksOrder());
        wfDto.setPrePatchingTasksOrder(wf.getPrePatchingTasksOrder());
        // A missing creator, modifier, time or OS stays null in the DTO rather than failing.
        wfDto.setCreatedBy(wf.getCreatedBy() == null ? null : wf.getCreatedBy().getFullName());
        wfDto.setCreationTime(wf.getCreationTime() == null ? null : wf.getCreationTime().getTime());
        wfDto.setModificationTime(wf.getModificationTime() == null ? null : wf.getModificationTime().getTime());
        wfDto.setModifiedBy(wf.getModifiedBy() == null ? null : wf.getModifiedBy().getFullName());
        wfDto.setOsName(wf.getOsName() == null ? null : wf.getOsName().name());
        List<UsedByRemediationPlanDto> activeRps = rpService.readActiveRemediationPlansIdsByWorkflow(wf);
        // Editable is true when the service returns null or an empty list. For example, one active
        // plan gives false.
        wfDto.setEditable(activeRps == null || activeRps.isEmpty());
        wfDto.setActiveRps(activeRps);
        wfDto.setAutoRpRules(autoRPRuleService.findAllByWorkflow(wf.getId()));
        return wfDto;
    }

    /**
     * No id or audit fields are copied, so the controller passes the id to the service separately
     * on update.
     */
    public WorkFlow toEntity(WorkFlowDto wfDto) {
        WorkFlow wf = new WorkFlow();
        wf.setDefault(wfDto.isDefaultWorkFlow());
        wf.setName(wfDto.getName());
        wf.setDescription(wfDto.getDescription());
        wf.setPostPatchingTasksOrder(wfDto.getPostPatchingTasksOrder());
        wf.setPrePatchingTasksOrder(wfDto.getPrePatchingTasksOrder());
        // The string must match an OsName constant exactly, as produced by name() in convertToDto.
        wf.setOsName(wfDto.getOsName() == null ? null : OsName.valueOf(wfDto.getOsName()));
        return wf;
    }
}
