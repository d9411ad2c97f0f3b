package com.branovia.management.maintenancewindow;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;

/**
 * Call setMwService before isInMaintenanceWindow. DateRangeMwCalculator and StartNowMwCalculator
 * throw IllegalStateException when no service is set.
 */
public interface MaintenanceWindowCalculator {
    /**
     * Checks the given maintenance window against the time the calculator is interested in.
     *
     * @param mw What is the maintenance window that we want to consider?
     * @return 0 if the window is available, 1 if it is not available yet, -1 if there is no scheduled slot
     */
    public abstract int isInMaintenanceWindow(MaintenanceWindow mw);

    /**
     *
     * @param maintenanceWindowService The MaintenanceWindowService instance to set.
     * @return The current instance
     */
    MaintenanceWindowCalculator setMwService(MaintenanceWindowService maintenanceWindowService);
}
