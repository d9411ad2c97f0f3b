/*
 * Accepts a multipart upload in the fileUpload field, stores it through the shared helper and
 * answers 200 with an HTML content type and a small info object. On success the info carries valid
 * true, the new id and the original file name. If a runtime exception occurs, the pre-built
 * default reply (valid false, null id and name) is returned, and only a warning with the message
 * is logged.
 */
package com.branovia.management.controllers;

import com.branovia.management.entities.OrchestrationScript;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles uploads of orchestration scripts.
 */
@Controller
@RequestMapping("/orchestrationScriptUpload")
public final class OrchestrationUploadController {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OrchestrationScriptHelper helper;

    @RequestMapping
    public ResponseEntity<OrchestrationScriptInfo> gwtServiceHandler(@RequestParam("fileUpload") MultipartFile file)
            throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_HTML);
        // Default reply, kept when saving fails so the client still gets a body it can test
        // through isValid.
        ResponseEntity<OrchestrationScriptInfo> responseEntity = new ResponseEntity(new OrchestrationScriptInfo(),
                headers, HttpStatus.OK);
        try {
            // An empty file makes the helper return null, so the getId call below throws and the
            // catch keeps the default reply.
            OrchestrationScript orchestrationScript = helper.saveOrchestrationScript(file);
            OrchestrationScriptInfo info = OrchestrationScriptInfo.getOrchestrationScriptInfo(true,
                    orchestrationScript.getId(), file.getOriginalFilename());

            responseEntity = new ResponseEntity(info, headers, HttpStatus.OK);

        } catch (RuntimeException e) {
            // The guard skips building the concatenated message when WARN logging is off.
            // IOException is not caught here and propagates out of the handler.
            if (logger.isWarnEnabled()) {
                logger.warn("Couldn't upload orchestration script since " + e.getMessage());
            }
        }

        return responseEntity;
    }

    /**
     * Upload response body. Only the factory sets valid, and only to true in the code here, so
     * false means the save did not complete.
     */
    public static class OrchestrationScriptInfo {

        private boolean valid;
        private Long id;
        private String fileName;

        private static OrchestrationScriptInfo getOrchestrationScriptInfo(boolean valid, Long id, String fileName) {
            OrchestrationScriptInfo info = new OrchestrationScriptInfo();
            info.setId(id);
            info.setValid(valid);
            info.setFileName(fileName);

            return info;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
