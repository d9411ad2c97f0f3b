/*
 * Spring Data JPA repository for NexposeReport rows keyed by Long, with derived queries that look
 * reports up by status or by file name.
 */
package com.branovia.management.nexpose.repositories;

import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence layer
 */
public interface NexposeReportRepository extends JpaRepository<NexposeReport, Long> {

    List<NexposeReport> findByStatus(NexposeReportStatus status);

    /**
     * Returns one report or null; if more than one row matches, Spring Data throws instead of
     * picking one.
     */
    NexposeReport findByFileName(String fileName);
}
