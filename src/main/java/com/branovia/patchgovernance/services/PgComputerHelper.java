/*
 * Contract for operations on a PgComputer: assigning maintenance windows and suspensions, checking
 * suspension state and OS support, resolving its core server id and group, and merging one
 * computer with another. Only signatures are declared here, so behaviour depends on the
 * implementation.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;

public interface PgComputerHelper {

    void setComputerMaintenanceWindow(PgComputer computer, MaintenanceWindow maintenanceWindow);

    void setComputerSuspension(PgComputer computer, ComputerSuspension suspension);

    boolean isMaintenanceWindowAMust();

    boolean isSuspendedForNoMaintenanceWindow(PgComputer computer);

    boolean updateSuspensionByCurrentTimeAndCheckIfSuspended(PgComputer computer);

    boolean isMaintenanceWindowInPast(MaintenanceWindow maintenanceWindow);

    boolean updateMwDependentProperties(PgComputer computer);

    boolean isFullySupported(PgComputer computer, OsName osName);

    String getCoreServerId(PgComputer computer);

    /**
     * Both parameters are PgComputer, so swapping source and target still compiles; keep the order
     * source first, target second.
     */
    void merge(PgComputer source, PgComputer target);

    /**
     * PermissionException is declared here, so every caller must catch it or rethrow it.
     */
    ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter savedFilter ,boolean setInTransaction) throws PermissionException;
}
