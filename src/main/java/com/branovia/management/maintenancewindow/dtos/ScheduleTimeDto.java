package com.branovia.management.maintenancewindow.dtos;

import com.branovia.management.schedulers.dtos.ScheduleEntryDto;

import lombok.Data;

/**
 * One schedule of a maintenance window as the REST endpoints take and give it.
 */
@Data
public class ScheduleTimeDto {
    private Long id;
    private String name;
    private String notes;
    private String externalId;
    private Long maintenanceWindowId;
    private ScheduleEntryDto scheduleEntry;

    /**
     * A schedule needs a name and a schedule entry valid for a maintenance window.
     */
    public void validateDto() throws IllegalArgumentException {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Schedule name cannot be empty");
        }
        if (scheduleEntry == null) {
            throw new IllegalArgumentException("Schedule entry cannot be empty");
        }
        scheduleEntry.validateForMaintenance();
    }
}
