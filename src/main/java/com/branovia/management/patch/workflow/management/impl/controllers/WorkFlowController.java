/*
 * Serves the workflow REST endpoints for listing, creating, updating, reading by id and deleting.
 * Each request body goes through WorkFlowConverter to an entity, then to WorkFlowService, and the
 * result is converted back to a DTO. Create and update first run validate, which rejects a blank
 * or already-taken name with IllegalArgumentException. A delete that fails with
 * TransactionSystemException is answered with 409 instead of an error.
 */
package com.branovia.management.patch.workflow.management.impl.controllers;

import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.model.shared.exceptions.PermissionException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance/workflows")
public final class WorkFlowController {

    /**
     * Path suffix shared by the PUT, GET-by-id and DELETE mappings.
     */
    private static final String ID = "/{id}";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WorkFlowService wfService;

    @Autowired
    private WorkFlowConverter converter;

    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<List<WorkFlowDto>> readAllWorkFlows() {
        List<WorkFlow> wfs = wfService.readAll();
        List<WorkFlowDto> wfDTOs = converter.converToDtos(wfs);
        return new ResponseEntity<>(wfDTOs, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<WorkFlowDto> createWorkFlow(@RequestBody WorkFlowDto wfDto) {
        // Validation runs before conversion, so a blank or duplicate name throws before anything
        // reaches the service.
        validate(wfDto);
        WorkFlow wf = wfService.create(converter.toEntity(wfDto));
        logger.info("Created workflow with name: {}", wf.getName());
        return new ResponseEntity<>(converter.convertToDto(wf), HttpStatus.CREATED);
    }

    @RequestMapping(value = ID, method = RequestMethod.PUT, produces = "application/json")
    public ResponseEntity<WorkFlowDto> updateWorkFlow(@RequestBody WorkFlowDto wfDto, @PathVariable Long id) {
        // The path id replaces any id in the body and is the id that validate passes to the
        // uniqueness check.
        wfDto.setId(id);
        validate(wfDto);
        WorkFlow persisted = wfService.read(id);
        final WorkFlow wf;
        // Example: the stored workflow has isDefault false and the DTO has defaultWorkFlow true,
        // so only updateDefaultOnly runs and the DTO's other fields are not applied. If the stored
        // workflow is already default, the DTO is not default, or read returns null, the full
        // update runs instead.
        if (persisted != null && !persisted.isDefault() && wfDto.isDefaultWorkFlow()) {
            // we have just changed the default
            wf = wfService.updateDefaultOnly(persisted.getId());
        } else {
            // Full update
            wf = wfService.update(id, converter.toEntity(wfDto));
        }

        logger.info("Updated workflow with name: {}", wf.getName());
        return new ResponseEntity<>(converter.convertToDto(wf), HttpStatus.OK);
    }

    @RequestMapping(value = ID, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<WorkFlowDto> getWorkFlowById(@PathVariable Long id) {
        WorkFlow wf = wfService.read(id);
        // The read result goes straight to convertToDto with no null check in this method.
        return new ResponseEntity<>(converter.convertToDto(wf), HttpStatus.OK);
    }

    @RequestMapping(value = ID, method = RequestMethod.DELETE, produces = "application/json")
    public ResponseEntity<String> deleteWorkFlow(@PathVariable Long id,
            @RequestParam(required = false, defaultValue = "false")
            boolean force)
            throws PermissionException {
        try {
            wfService.delete(id, force);
        } catch (TransactionSystemException e) {
            return new ResponseEntity<>("The workflow is used by one of the remediation plans, cannot be deleted",
                    HttpStatus.CONFLICT);
        }
        // Success returns 200 with no body.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    private void validate(WorkFlowDto workFlowDto) {
        String wfName = workFlowDto.getName();
        // A name made only of whitespace counts as empty.
        if (wfName == null || wfName.trim().length() == 0) {
            String error = "Workflow name should not be empty";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        // The uniqueness check runs only after the name is known to be non-blank, using the DTO's
        // id so the service can tell which workflow is being named.
        if (!wfService.validateNameUniqueness(wfName, workFlowDto.getId())) {
            String error = "Such a workflow name is already exist. Please define another name.";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
    }

}
