/*
 * Declares how activity report files are produced from remediation plan execution contexts, either
 * as a whole batch or one file per call, which may fail with I/O or CSV errors.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ActivityReportCreator {

    List<File> createActivityReportFiles();
    File createActivityReportFile(List<RemediationPlanExecutionContext> executionContexts, int row, boolean addHeader) throws IOException, CsvException;
}
