package com.branovia.management.maintenancewindow.dtos;

import lombok.Data;

/**
 * A new name and notes for a schedule.
 */
@Data
public class NameNoteDto {
    private String name;
    private String notes;
}
