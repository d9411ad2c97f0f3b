/*
 * Serves downloads from one URL whose download_type parameter picks the action. A value of
 * download sends a stored script by numeric script_id through the shared helper, and
 * download_example writes a fixed example script directly. Any other or missing type ends with an
 * empty response.
 */
package com.branovia.management.controllers;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Handles downloads of stored orchestration scripts and of an example script.
 */
@Controller
@RequestMapping("/orchestrationScriptDownload")
public final class OrchestrationDownloadController {

    private static final String EXAMPLE_SCRIPT_NAME = "Example.script";
    private static final String EXAMPLE_SCRIPT_BODY = "<policy name 128 bytes free text> <script> < description 512 bytes free text >";

    @Autowired
    private OrchestrationScriptHelper helper;

    /**
     * The mapping names no HTTP method, so every method lands here and is handled the same way.
     */
    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String type = req.getParameter("download_type");

        if ("download".equals(type)) {
            String idString = req.getParameter("script_id");
            Long id;
            try {
                // Long.valueOf throws NumberFormatException for a missing parameter as well as for
                // non-numeric text, so both cases end the request with no body.
                id = Long.valueOf(idString);
            } catch (NumberFormatException e) {
                // if id is not a number - just ignore
                return;
            }
            helper.sendOrchestrationScript(resp, id);
        } else if ("download_example".equals(type)) {
            // getBytes with no argument encodes with the platform default charset.
            final byte[] buffer = EXAMPLE_SCRIPT_BODY.getBytes();
            resp.setContentType("application/x-download");
            // The constant name has no spaces or quotes, so it is sent unquoted, unlike stored
            // names, which the helper quotes.
            resp.setHeader("Content-Disposition", "attachment; filename=" + EXAMPLE_SCRIPT_NAME);
            OutputStream out = resp.getOutputStream();
            out.write(buffer);
            out.flush();
        }
    }
}
