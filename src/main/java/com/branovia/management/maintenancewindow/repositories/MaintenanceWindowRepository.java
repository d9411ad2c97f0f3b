/*
 * Spring Data JPA repository for maintenance windows, with derived finders by external id,
 * case-insensitive name and source, plus two JPQL queries.
 */
package com.branovia.management.maintenancewindow.repositories;

import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSimpleDto;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MaintenanceWindowRepository extends JpaRepository<MaintenanceWindow, Long>  {
    /**
     * Single-result finder, so more than one match makes Spring Data throw instead of choosing
     * one.
     */
    MaintenanceWindow findByExternalId(String externalId);
    List<MaintenanceWindow> findByNameIgnoreCase(String name);
    List<MaintenanceWindow> findAllBySourceEquals(MaintenanceWindowSource source);

    /**
     * Returns, without duplicates, those of the given windows that at least one PgComputer
     * references; a window missing from the result has no computers attached.
     */
    @Query("select distinct(pc.maintenanceWindow) from PgComputer pc where pc.maintenanceWindow in ?1")
    List<MaintenanceWindow> validateMWsAttachedToComputers(Collection<MaintenanceWindow> maintenanceWindow);

    /**
     * Constructor expression that loads only id, name and time zone for every window instead of
     * whole entities.
     */
    @Query("select new com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSimpleDto(mw.id, mw.name, mw.timeZone) from MaintenanceWindow mw")
    List<MaintenanceWindowSimpleDto> getAllAsSimplifiedDto();
}
