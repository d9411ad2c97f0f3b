/*
 * Declares persistence for NexposeReport: lookups by id, name or status, plus save, update, and
 * delete by id.
 */
package com.branovia.management.nexpose.services;

import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;

import java.util.List;

public interface NexposeReportService {
    NexposeReport readById(long id);

    NexposeReport readByName(String name);

    NexposeReport save(NexposeReport asset);

    NexposeReport update(NexposeReport asset);

    void delete(long id);

    List<NexposeReport> readByStatus(NexposeReportStatus status);

}
