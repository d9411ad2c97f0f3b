package com.branovia.management.tenable.services;

import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface TenableScOuterService {
    /**
     * requests a full scan from Tenable.sc
     */
    void requestFullScan() throws BranoviaException;
    /**
     * generates the report associated with the provided qfeGroupId
     * @param qfeGroupId - QFE ID
     * @return the generated report file
     * @throws BranoviaException if report generation fails
     * @throws IOException if reading or writing report files fails
     */
    File generateReport(Long qfeGroupId) throws BranoviaException, IOException;

    File getFullReportFileName(String path) throws FileNotFoundException;

    String getReportNameResult(File report);

    void clearInnerData();
}
