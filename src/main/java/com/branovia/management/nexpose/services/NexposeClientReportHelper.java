/*
 * Drives Nexpose reports in two ways. The first maps Patch Center computer IDs to Nexpose asset
 * IDs and writes them into a report's scope through NexposeClient. The second polls every report
 * stored as RUNNING and moves it to its final status. Computers are read through
 * PgComputerReadService, and report records are read and written through NexposeReportService. A
 * finished report is downloaded to a local path, which is then stored on its record.
 */
package com.branovia.management.nexpose.services;

import com.branovia.management.nexpose.NexposeClient;
import com.branovia.management.nexpose.dtos.ReportDto;
import com.branovia.management.nexpose.dtos.ReportInstance;
import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NexposeClientReportHelper {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    NexposeClient nexposeClient;

    @Autowired
    PgComputerReadService pgComputerService;

    @Autowired
    NexposeReportService nexposeReportService;

    /**
     * Update the associated servers of the given Nexpose report
     * @param reportId nexpose report ID to run
     * @param pgComputerIds computer IDs received from Patch Center
     */
    public void updateReportAssetScope(Integer reportId, List<Long> pgComputerIds) {
        // A null report ID is rejected before any computer is read.
        if (reportId == null) {
            String msg = "Nexpose: report ID cannot be null";
            logger.warn(msg);
            throw new IllegalStateException(msg);
        }
        List<Long> assetIds = new ArrayList<>();
        // Computers that cannot be read, or that have no asset ID, are skipped silently. For
        // example, IDs [1, 2, 3] where only computer 2 carries asset 77 yield [77].
        pgComputerIds.forEach(id -> {
            PgComputer pgComputer = pgComputerService.readById(id);
            if (pgComputer != null && pgComputer.getAssetId() != null) {
                assetIds.add(pgComputer.getAssetId());
            }
        });

        // If no computer maps to an asset, the method throws, so the report is neither fetched nor
        // updated.
        if (assetIds.isEmpty()) {
            throw new IllegalArgumentException("Nexpose: could not find servers asset association");
        }
        ReportDto reportDto = nexposeClient.getReportById(reportId);
        if (reportDto == null) {
            throw new IllegalArgumentException("Nexpose: Cannot get report by ID " + reportId);
        }
        // The scope's asset list is replaced with the mapped IDs, not merged with the assets
        // already there.
        reportDto.getScope().setAssets(assetIds);
        BranoviaHttpResponse<String> response = nexposeClient.updateReport(reportId, reportDto);
        // Only status 200 counts as success; any other code, including other 2xx codes, throws.
        if (response.getStatusCode() != 200) {
            throw new IllegalArgumentException("Nexpose: update report assets failed");
        }
    }

    /**
     * Monitor all running reports and update their status
     */
    public void runReportMonitor() {

        // Only records stored as RUNNING are polled. Each one is queried by its report instance
        // ID.
        List<NexposeReport> runningReports = nexposeReportService.readByStatus(NexposeReportStatus.RUNNING);
        runningReports.forEach(nexposeReport -> {

            int reportId = nexposeReport.getReportInstanceId();
            ReportInstance reportInstance = nexposeClient.getReportInstanceById(reportId);
            // A null instance leaves the record RUNNING, so it is polled again on the next call.
            if (reportInstance == null) {
                return;
            }
            String status = reportInstance.getStatus();
            // The Nexpose status text is upper-cased to match an enum constant. A status with no
            // matching constant makes valueOf throw, which ends the loop for the reports not yet
            // handled.
            NexposeReportStatus reportStatus = NexposeReportStatus.valueOf(status.toUpperCase());
            switch (reportStatus) {
                case ABORTED:
                case FAILED:
                    // An aborted or failed run is stored with update. Nothing is downloaded.
                    nexposeReport.setStatus(reportStatus);
                    nexposeReportService.update(nexposeReport);
                    break;
                case COMPLETE:
                    try {
                        // The download happens before the status changes. An IOException records
                        // FAILED instead of COMPLETE, and either outcome is persisted with save
                        // below.
                        Path filePath = nexposeClient.download(reportId);
                        nexposeReport.setStatus(reportStatus);
                        nexposeReport.setPath(filePath.toString());
                        nexposeReport.setFileName(filePath.getFileName().toString());
                    } catch (IOException e) {
                        logger.error("Nexpose: Failed to download report: " + e.getMessage());
                        nexposeReport.setStatus(NexposeReportStatus.FAILED);
                    }
                    nexposeReportService.save(nexposeReport);
                    break;
                // Any other status leaves the record untouched, so it stays in the RUNNING poll.
                default:
                    break;
            }
        });
    }

}
