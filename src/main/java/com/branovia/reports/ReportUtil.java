/*
 * Declares the report operations: generic CSV creation from typed rows through opencsv, builders
 * for specific report row types, a builder for raw string rows with an explicit header, one driven
 * by any CustomReportUtil, and two calls that take a finished File and a servlet response. Every
 * builder returns a File, and only the createCSV overloads also declare opencsv's CsvException.
 */
package com.branovia.reports;

import com.branovia.reports.custom.CustomReportUtil;
import com.branovia.reports.dto.ComputerComplianceReportByOsDto;
import com.branovia.reports.dto.ComputerComplianceReportDto;
import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;
import com.branovia.reports.dto.EPReadinessReportDto;
import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;
import com.branovia.reports.dto.PatchesCatalogReportDto;
import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;
import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;
import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;
import com.branovia.reports.dto.RPActionMatrixReportDto;
import com.branovia.reports.dto.RemediationPlanReportDto;
import com.branovia.reports.dto.RemediationPlanSlaReportDto;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface ReportUtil {
	<T> File createCSV(final List<T> reportData, final String reportNamePrefix, Class<T> clazz) throws IOException, CsvException;

	<T> File createCSV(final List<T> reportData, final String reportNamePrefix, Class<T> clazz, final boolean ignoreSkipCfg) throws IOException, CsvException;

	File createComputerComplianceReport(List<ComputerComplianceReportDto> reportData) throws IOException;

	File createComputerComplianceReportByOs(List<ComputerComplianceReportByOsDto> reportData) throws IOException;

	File createRemediationPlansReport(List<RemediationPlanReportDto> reportData) throws IOException;

	File createPatchesCatalogReport(List<PatchesCatalogReportDto> reportData) throws IOException;

	File createPatchesCatalogComplianceReport(final List<PatchesCatalogComplianceReportDto> reportData) throws IOException;

	/**
	 * planDestId is one value for the whole file, passed beside the rows rather than carried in
	 * them.
	 */
	File createRPActionMatrixReport(final List<RPActionMatrixReportDto> reportData, final long planDestId) throws IOException;

	/**
	 * addStatus is a single switch for the whole file, not a per-row value.
	 */
	File createComputerMissingUpdatesReport(final List<ComputerMissingUpdatesReportDto> reportData, final boolean addStatus) throws IOException;

    File createPredictivePatchingGeneralReport(List<PredictivePatchingGeneralReportDto> reportData) throws IOException;

    File createEPReadinessReport(List<EPReadinessReportDto> reportData) throws IOException;

    /**
     * The by-OS and by-group builders take the same row type,
     * PredictivePatchingAggregatedReportDto, and both also take a customerId, as does the
     * exemptions builder.
     */
    File createPredictivePatchingByOSReport(List<PredictivePatchingAggregatedReportDto> reportData, String customerId) throws IOException;

    File createPredictivePatchingByGroupReport(List<PredictivePatchingAggregatedReportDto> reportData, String customerId) throws IOException;

    File createPredictivePatchingExemptionsReport(List<PredictivePatchingExemptionsReportDto> reportData, String customerId) throws IOException;

    File createRPSlaReport(List<RemediationPlanSlaReportDto> reportData) throws IOException;

	/**
	 * Its prefix and header arguments have the same shape as the constructor arguments of
	 * CustomStringArrReportUtil.
	 */
	File createStringArrReport(final List<String[]> reportData, final String reportNamePrefix, final List<String> header) throws IOException;

	/**
	 * sendReportZip below takes the same File and response parameters; the public modifier here is
	 * redundant in an interface.
	 */
	public void sendReport(final File report, final HttpServletResponse response) throws IOException;

	public File createSmartGroupsReport(List<SmartGroupReportDto> reportData) throws IOException;

	<T> File createReportFile(final CustomReportUtil<T> reportUtil, final List<T> reportData) throws IOException;

	void sendReportZip(final File report, final HttpServletResponse response) throws IOException;
}
