/*
 * Exposes REST endpoints to read a stored Nexpose report record, to start a new report generation,
 * and to stream a finished report's content as a file download. Every endpoint first checks the
 * Nexpose enable flag in the application properties. Generation sends the requested ids to the
 * Nexpose client and asks it for a report instance, then saves a RUNNING record through the report
 * service. Reads and downloads look that record up by its database id, and the converter builds
 * DTOs only from saved records that carry an id.
 */
package com.branovia.management.nexpose.services;

import com.branovia.management.nexpose.NexposeClient;
import com.branovia.management.nexpose.dtos.NexposeReportDto;
import com.branovia.management.nexpose.dtos.NexposeReportGenerationDto;
import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance")
public final class NexposeReportController {

	private static final Logger logger = LoggerFactory.getLogger(NexposeReportController.class);
	private static final String BASE_REPORTS_URL = "/reports";
	private static final String REPORT_ID_URL = "/reports/{id}";
	private static final String REPORT_ID_DOWNLOAD_URL_TEMPLATE = "/reports/{id}/download";

	@Autowired
	NexposeReportService nexposeReportService;

	@Autowired
	NexposeClient nexposeClient;

	@Autowired
	NexposeReportConverter nexposeReportConverter;

	@Autowired
	BranoviaProperties branoviaProperties;

	/**
	 * Returns 200 with the DTO; an unknown id raises IllegalArgumentException here, whereas the
	 * download path raises EntityNotFoundException.
	 */
	@RequestMapping(value = REPORT_ID_URL, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<NexposeReportDto> getReport(@PathVariable Long id) {
		this.validateNexposeEnabled();
		NexposeReport nexposeReport = nexposeReportService.readById(id);
		if (nexposeReport == null) {
			throw new IllegalArgumentException("Nexpose: Could not find report with id " + id);
		}
		NexposeReportDto nexposeReportDto = nexposeReportConverter.toDto(nexposeReport);
		return new ResponseEntity<>(nexposeReportDto, HttpStatus.OK);
	}

	@RequestMapping(value = BASE_REPORTS_URL, method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<NexposeReportDto> generateReport(@RequestBody NexposeReportGenerationDto request) {
		this.validateNexposeEnabled();
		List<Long> ids = request.getIds();
		// A null or empty id list is rejected before any call to the Nexpose client, so no scope
		// change is made for it.
		if (ids == null || ids.isEmpty()) {
			throw new IllegalArgumentException("Nexpose: Report generation must contain at least one id");
		}
		// The scope update runs before generateReport, and an exception from it ends the request
		// before any report is generated or saved.
		nexposeClient.updateReportAssetScope(ids);
		Integer reportInstanceId = nexposeClient.generateReport();
		NexposeReport nexposeReport = new NexposeReport();
		nexposeReport.setReportInstanceId(reportInstanceId);
		// The requested time is stored as epoch milliseconds; the converter turns it back into a
		// Date string.
		nexposeReport.setRequestedDate(new Date().getTime());
		nexposeReport.setStatus(NexposeReportStatus.RUNNING);
		// The entity returned by save is used because the converter rejects a record without an
		// id.
		nexposeReport = nexposeReportService.save(nexposeReport);
		logger.info("Created Nexpose report");
		return new ResponseEntity<>(nexposeReportConverter.toDto(nexposeReport), HttpStatus.CREATED);
	}

	@RequestMapping(value = REPORT_ID_DOWNLOAD_URL_TEMPLATE,
					method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
	public void download(@PathVariable Long id, HttpServletResponse resp) {
		this.validateNexposeEnabled();
		// An IOException from writing the response is logged and rethrown as
		// IllegalArgumentException; the EntityNotFoundException for an unknown id is unchecked and
		// passes through uncaught.
		try {
			this.sendNexposeReport(resp, id);
		} catch (IOException e) {
			logger.error("Nexpose: Error while processing download request for report", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private void sendNexposeReport(HttpServletResponse resp, Long id) throws IOException {
		NexposeReport nexposeReport = nexposeReportService.readById(id);
		if (nexposeReport == null) {
			String msg = "Nexpose: No report available with the Id: " + id;
			logger.error(msg);
			throw new EntityNotFoundException(msg);
		}
		// The content type is set explicitly on the response, not taken from the text/plain named
		// in the mapping, and the attachment disposition carries the record's stored file name.
		resp.setContentType("application/x-download");
		resp.setHeader("Content-Disposition", "attachment; filename=" + nexposeReport.getFileName());

		OutputStream out = resp.getOutputStream();
		// The whole content is written as one byte array in a single call, and the flush pushes it
		// out before the method returns.
		out.write(nexposeReport.getContentAsByteArray());
		out.flush();
	}

	/**
	 * Each endpoint calls this first, so nothing touches the database or the Nexpose client while
	 * the feature is off.
	 */
	private void validateNexposeEnabled() {
		if (!branoviaProperties.getNexposeEnable()) {
			throw new IllegalStateException("Nexpose is not enabled, please configure Nexpose in property file");
		}
	}
}
