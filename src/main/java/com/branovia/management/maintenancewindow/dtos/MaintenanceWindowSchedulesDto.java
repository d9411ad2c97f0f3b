/*
 * Carries one maintenance window's id, name, description and schedules as public fields, all set
 * once by the constructor.
 */
package com.branovia.management.maintenancewindow.dtos;

import java.util.List;

public class MaintenanceWindowSchedulesDto {
    public Long id;
    public String name;
    public String description;
    public List<ScheduleTimeDto> schedules;

    public MaintenanceWindowSchedulesDto(Long id, String name, String description, List<ScheduleTimeDto> schedules) {
        this.id = id;
        this.name = name;
        this.description = description;
        // The caller's list reference is stored as it is, so later changes to that list show here.
        this.schedules = schedules;
    }
}
