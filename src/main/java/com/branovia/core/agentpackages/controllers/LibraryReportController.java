/*
 * Serves GET /libraryReport as a download named Library.html, writing the HTML string produced by
 * ManagementServiceReportBuilder as the response body.
 */
package com.branovia.core.agentpackages.controllers;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/libraryReport")
public final class LibraryReportController {

    @Autowired
    private ManagementServiceReportBuilder managementServiceReportBuilder;

    @RequestMapping(method = RequestMethod.GET)
    public void getLibraryReport(final HttpServletResponse resp) throws IOException {
        // Try-with-resources closes the servlet output stream once the report has been written and
        // flushed.
        try (OutputStream out = resp.getOutputStream()) {
            // Content type and headers are set before any byte is written, since a committed
            // response no longer accepts header changes.
            resp.setContentType("application/x-download");
            resp.setHeader("Content-Disposition", "attachment; filename=" + "Library.html");

            out.write(managementServiceReportBuilder.buildHtmlReport().getBytes());
            out.flush();
        }
    }
}
