/*
 * Spring Data JPA repository for NexposeComputerCompliance rows keyed by Long, redeclaring findAll
 * so it returns a List of every row.
 */
package com.branovia.management.nexpose.repositories;

import com.branovia.management.nexpose.entities.NexposeComputerCompliance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence layer
 */
public interface NexposeComputerComplianceRepository extends JpaRepository<NexposeComputerCompliance, Long> {

    @Override
    List<NexposeComputerCompliance> findAll();
}
