/*
 * Exposes creating, fetching, replacing and deleting orchestration scripts as REST calls under one
 * experimental path. Each handler delegates to the shared helper and answers with a DTO holding
 * the script id and file name. I/O failures from the helper are logged and rethrown as
 * IllegalArgumentException, so they reach clients through whatever handling the framework applies
 * to that exception.
 */
package com.branovia.management.controllers;

import com.branovia.management.dtos.OrchestrationScriptDto;
import com.branovia.management.entities.OrchestrationScript;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST endpoints for orchestration scripts.
 */
@RestController
@RequestMapping("/experimental/orchestration-script")
public final class OrchestrationController {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Same helper component the upload and download controllers use, so storing and streaming
     * behave the same through every entry point.
     */
    @Autowired
    private OrchestrationScriptHelper helper;

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrchestrationScriptDto> upload(@RequestParam("file") MultipartFile file) {

        OrchestrationScriptDto orchestrationScriptDto = new OrchestrationScriptDto();

        try {
            OrchestrationScript orchestrationScript = helper.saveOrchestrationScript(file);
            // The id comes from the persisted entity and the file name from the request part,
            // which the helper also stored as both name and file name.
            orchestrationScriptDto.setId(orchestrationScript.getId()).setFileName(file.getOriginalFilename());
        } catch (IOException e) {
            logger.error("Error while processing upload request for orchestration script", e);
            // Only the message survives this conversion, which is why the whole exception with its
            // stack trace is logged on the line before.
            throw new IllegalArgumentException(e.getMessage());
        }

        // 201 Created signals a new record, whereas update answers 200.
        return new ResponseEntity(orchestrationScriptDto, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
    public void download(@PathVariable Long id, HttpServletResponse resp) {

        try {
            // The helper writes headers and body itself, so nothing is returned or added after
            // this call.
            helper.sendOrchestrationScript(resp, id);
        } catch (IOException e) {
            logger.error("Error while processing download request for orchestration script", e);
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    @RequestMapping(value = "/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrchestrationScriptDto> update(@PathVariable Long id, @RequestParam("file") MultipartFile file) {

        OrchestrationScriptDto orchestrationScriptDto = new OrchestrationScriptDto();

        try {
            helper.updateOrchestrationScript(file, id);
            // The id echoed back is the path variable, not the helper's return value; for a
            // non-empty file, an unknown id makes the service throw IllegalArgumentException
            // before this line.
            orchestrationScriptDto.setId(id).setFileName(file.getOriginalFilename());
        } catch (IOException e) {
            logger.error("Error while processing update request for orchestration script", e);
            throw new IllegalArgumentException(e.getMessage());
        }

        return new ResponseEntity(orchestrationScriptDto, HttpStatus.OK);
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OrchestrationScriptDto> delete(@PathVariable Long id) {
        OrchestrationScriptDto orchestrationScriptDto = new OrchestrationScriptDto();

        // The service reads the entity before deleting the row, so the returned object still
        // carries the removed script's file name.
        OrchestrationScript os = helper.deleteOrchestrationScript(id);
        orchestrationScriptDto.setId(os.getId()).setFileName(os.getFileName());

        return new ResponseEntity(orchestrationScriptDto, HttpStatus.OK);
    }
}
