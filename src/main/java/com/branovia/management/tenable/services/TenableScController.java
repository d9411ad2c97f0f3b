/*
 * Exposes scan and report operations over HTTP and hands all real work to the injected
 * TenableScOuterService and ReportUtil. The full-scan route triggers a scan, and the report route
 * builds a report file for an id and answers with its name as a small JSON object. The download
 * route resolves a path through the service and streams the file with ReportUtil. Checked
 * exceptions are turned into unchecked IllegalStateException or IllegalArgumentException, which
 * leaves the HTTP status to Spring's error handling.
 */
package com.branovia.management.tenable.services;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.reports.ReportUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = "application/json")
public final class TenableScController {
    @Autowired
    private TenableScOuterService service;
    @Autowired
    private ReportUtil reportUtil;

    /**
     * Each route constant starts with this prefix, so the full-scan route resolves to
     * /experimental/patch-governance/tenable.sc/full-scan.
     */
    private static final String TENABLE_SC = "tenable.sc/";
    private static final String FULL_SCAN = TENABLE_SC + "full-scan";
    private static final String COMPUTER_REPORT = TENABLE_SC + "computer-report";
    private static final String GENERATE_COMPUTER_REPORT = TENABLE_SC + "computer-report/{id}";
    /**
     * {path} matches a single path segment, so a value that contains a slash does not reach this
     * handler.
     */
    private static final String DOWNLOAD_COMPUTER_REPORT = TENABLE_SC + "computer-report/download/{path}";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Returns nothing, so a successful call sends an empty body, and a BranoviaException is
     * wrapped in IllegalStateException with the original kept as its cause.
     */
    @RequestMapping(value = FULL_SCAN, method = RequestMethod.GET)
    public void requestFullScan() throws IllegalStateException {
        logger.info("{}: Full scan requested via API", "Tenable.sc");
        try {
            service.requestFullScan();
        } catch (BranoviaException e) {
            throw new IllegalStateException(e);
        }
    }

    @RequestMapping(value = GENERATE_COMPUTER_REPORT, method = RequestMethod.GET)
    public ResponseEntity<String> requestReport(@PathVariable Long id) {
        logger.info("{}: Generating report for ID {} - start", "Tenable.sc", id);
        try {
            File report = service.generateReport(id);
            String reportName = service.getReportNameResult(report);
            logger.info("{}: Generating report for ID {} - start, report name {}", "Tenable.sc", id, reportName);
            // The JSON is built by concatenation, so a report name r1.zip is sent as
            // {"name":"r1.zip"}.
            return new ResponseEntity<>("{\"name\":\"" + reportName + "\"}", HttpStatus.OK);
        } catch (BranoviaException | IOException e) {
            logger.error("{}: Error while processing request to generate report for ID {}", "Tenable.sc", id, e);
            // Only the message survives here; the full exception, cause included, is logged on the
            // line above.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Writes directly to the servlet response instead of returning a value. FileNotFoundException
     * from the lookup is an IOException, so a missing file is caught below and becomes
     * IllegalArgumentException.
     */
    @RequestMapping(value = DOWNLOAD_COMPUTER_REPORT, method = RequestMethod.GET)
    public void downloadReport(@PathVariable String path, HttpServletResponse resp) {
        try {
            File report = service.getFullReportFileName(path);
            reportUtil.sendReportZip(report, resp);
        } catch (IOException e) {
            logger.error("{}: Error while processing request to download report for path '{}'", "Tenable.sc", path, e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
