package com.branovia.management.maintenancewindow.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A maintenance window's id, name and time zone only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaintenanceWindowSimpleDto {
    private Long id;
    private String name;
    private String timeZone;
}
