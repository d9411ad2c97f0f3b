/*
 * Bridges the web controllers and the script service. It turns multipart uploads into text for
 * create and update calls, streams stored script text back as a download attachment, and passes
 * deletes straight through. Both saving paths skip the service for an empty file and return null.
 */
package com.branovia.management.controllers;

import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.services.OrchestrationScriptService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Component
public class OrchestrationScriptHelper {

    @Autowired
    private OrchestrationScriptService orchestrationScriptService;

    public void sendOrchestrationScript(HttpServletResponse resp, Long id) throws IOException {

        // The service returns null both for a null id and for an id with no row, and either case
        // becomes the IllegalArgumentException below.
        OrchestrationScript orchestrationScript = orchestrationScriptService.read(id);

        if (orchestrationScript == null) {
            throw new IllegalArgumentException("no script available with the Id: " + id);
        }

        // Encoded with the platform default charset, the same one readFileContent decodes with.
        final byte[] buffer = orchestrationScript.getContent().getBytes();
        resp.setContentType("application/x-download");
        resp.setHeader("Content-Disposition", "attachment; filename=" + quoteFileName(orchestrationScript.getFileName()));
        OutputStream out = resp.getOutputStream();
        out.write(buffer);
        out.flush();
    }

    public OrchestrationScript saveOrchestrationScript(@RequestParam("file") MultipartFile file) throws IOException {
        OrchestrationScript orchestrationScript = null;
        if (!file.isEmpty()) {

            String fileName = file.getOriginalFilename();
            String fileContent = readFileContent(file);
            // The original file name is stored as both the script name and its export file name.
            orchestrationScript = orchestrationScriptService.create(fileName, fileName, fileContent);
        }

        return orchestrationScript;
    }

    public OrchestrationScript updateOrchestrationScript(MultipartFile file, Long id) throws IOException {
        OrchestrationScript orchestrationScript = null;
        if (!file.isEmpty()) {

            String fileName = file.getOriginalFilename();
            String fileContent = readFileContent(file);
            // The service throws IllegalArgumentException when no script has this id.
            orchestrationScript = orchestrationScriptService.update(id, fileName, fileName, fileContent);
        }

        return orchestrationScript;
    }

    public OrchestrationScript deleteOrchestrationScript(Long id) {
        return orchestrationScriptService.delete(id);
    }

    /**
     * Wraps a name in double quotes for the Content-Disposition header. Control characters and DEL
     * are dropped, and quotes and backslashes get a backslash first. A null name becomes "null",
     * and a"b\c becomes "a\"b\\c".
     */
    private static String quoteFileName(String fileName) {
        String name = String.valueOf(fileName);
        StringBuilder quoted = new StringBuilder(name.length() + 2).append('"');
        for (char c : name.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                continue;
            }
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private String readFileContent(MultipartFile file) throws IOException {
        String fileContent;
        try (InputStream inputStream = file.getInputStream()) {
            // IOUtils decodes with the platform default charset, and try-with-resources closes the
            // part's stream even if reading fails.
            fileContent = IOUtils.toString(inputStream);
        }

        return fileContent;
    }
}
