package com.branovia.management.maintenancewindow.dtos;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;

import java.util.List;

import lombok.Data;

/**
 * A maintenance window as the REST endpoints take and give it; times are epoch milliseconds.
 */
@Data
public class MaintenanceWindowDto {
    private Long id;
    private String name;
    private String description;
    private String timezone;
    private MaintenanceWindowSource source;
    private String sourceName;
    private String createdBy;
    private Long creationTime;
    private String modifiedBy;
    private Long modificationTime;
    private int numSchedules;
    private long assignedComputersCount;
    private boolean attachedToMaintenanceRules;
    private List<String> maintenanceRules;
}
