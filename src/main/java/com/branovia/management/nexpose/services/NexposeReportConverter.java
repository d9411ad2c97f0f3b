/*
 * Maps a saved Nexpose report record to the DTO that the controller returns, copying its id, file
 * name and status and rendering the epoch-millisecond requested time as a Date string.
 */
package com.branovia.management.nexpose.services;

import com.branovia.management.nexpose.dtos.NexposeReportDto;
import com.branovia.management.nexpose.entities.NexposeReport;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class NexposeReportConverter {

	public NexposeReportDto toDto(NexposeReport nexposeReport) {
		// Null records and unsaved records with no id are rejected, so callers must convert only
		// after saving.
		if (nexposeReport == null || nexposeReport.getId() == null) {
			throw new IllegalStateException("nexpose report dto must have id");
		}
		NexposeReportDto reportDto = new NexposeReportDto();
		reportDto.setId(nexposeReport.getId());
		reportDto.setName(nexposeReport.getFileName());
		reportDto.setGenerated(new Date(nexposeReport.getRequestedDate()).toString());
		reportDto.setStatus(nexposeReport.getStatus());
		return reportDto;
	}
}
