package com.branovia.management.maintenancewindow;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;

public class StartNowMwCalculator implements MaintenanceWindowCalculator {

    private MaintenanceWindowService mwService;

    /**
     * Checks the current moment through the service. The window may be null and is passed to the
     * service before any null check.
     */
    @Override
    public int isInMaintenanceWindow(MaintenanceWindow maintenanceWindow) {
        if (mwService == null) {
            throw new IllegalStateException("MaintenanceWindowService not initialized");
        }

        MaintenanceWindowsCheckResponse inMaintenanceWindow = mwService.isInMaintenanceWindow(maintenanceWindow);

        if (inMaintenanceWindow.isOkToRun()) {
            // We are in maintenance window
            return 0;
        } else {
            // The null test must come first, or the getNextTimeSlotStart call fails. A null window
            // returns 1. Only a window with no next slot start returns -1.
            if ((maintenanceWindow == null) || (maintenanceWindow.getNextTimeSlotStart() != null)) {
                // 1. There is no maintenance window
                // OR
                // 2. There is scheduled maintenance window but we are not in it
                return 1;
            } else {
                // There is no next scheduled slot
                return -1;
            }

        }
    }

    @Override
    public MaintenanceWindowCalculator setMwService(MaintenanceWindowService mwService) {
        this.mwService = mwService;
        return this;
    }

}
