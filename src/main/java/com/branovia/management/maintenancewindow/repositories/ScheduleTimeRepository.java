/*
 * Spring Data JPA repository for schedule times, looked up by external id, by owning window or by
 * a list of window ids, and counted per window for the converter's schedule totals.
 */
package com.branovia.management.maintenancewindow.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScheduleTimeRepository extends JpaRepository<ScheduleTime, Long> {
    List<ScheduleTime> findByExternalId(String externalId);
    List<ScheduleTime> findByMaintenanceWindow(MaintenanceWindow maintenanceWindow);

    /**
     * Derived through the property path maintenanceWindow.id, so windows are matched by id alone.
     */
    List<ScheduleTime> findByMaintenanceWindowIdIn(List<Long> maintenanceWindowIds);

    int countScheduleTimesByMaintenanceWindow(MaintenanceWindow maintenanceWindow);
}
