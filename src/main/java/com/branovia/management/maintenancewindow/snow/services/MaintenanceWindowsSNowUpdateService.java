package com.branovia.management.maintenancewindow.snow.services;

import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;

/**
 * Brings the maintenance windows of the computers in step with ServiceNow.
 */
public interface MaintenanceWindowsSNowUpdateService {
    void updatePgComputers() throws IOException, BranoviaException;

    void removeUnusedMaintenanceWindows();

    void updateScheduleTime() throws IOException, BranoviaException;
}
