/*
 * Spring Data JPA queries over the per-agent AsPackageManagementInfo rows. They look rows up by
 * agent id, bulk-delete rows whose agent id is absent from a list, and select rows still under a
 * report-count or fix-attempt limit.
 */
package com.branovia.management.as_package.management.repositories;

import com.branovia.management.as_package.management.entities.AsPackageManagementInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface AsPackageManagementRepository extends JpaRepository<AsPackageManagementInfo, Long> {

    /**
     * Declared to return a single row, so it expects at most one row per agent id; with no match
     * Spring Data returns null.
     */
    @Query("SELECT apm FROM AsPackageManagementInfo apm WHERE apm.vagent.id = ?1")
    AsPackageManagementInfo findByVagentId(long vAgentId);

    /**
     * A bulk JPQL delete that runs inside the caller's transaction and returns the number of rows
     * removed.
     */
    @Modifying
    @Query("DELETE FROM AsPackageManagementInfo apm WHERE apm.vagent.id NOT IN ?1")
    int removeVagentsNotInList(List<Long> vagents);

    @Query("SELECT apm FROM AsPackageManagementInfo apm WHERE apm.reported = true AND apm.numReportsSent < ?1")
    List<AsPackageManagementInfo> findReportedLessThenTimes(int times);

    @Query("SELECT apm FROM AsPackageManagementInfo apm WHERE apm.numFixAttempts < ?1")
    List<AsPackageManagementInfo> findWithFixAttemptsLessThenTimes(int times);
}
