/*
 * Declares how Windows update statuses are created for one PgComputer. Statuses come in bulk from
 * a list of WSUS server items, with nothing returned, or one at a time from endpoint update data
 * for a given UpdatePatch.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.List;

public interface ComputerUpdateStatusService {

    void createWindowsWsusServerComputerUpdateStatuses(List<WindowsComputerUpdateItem> updateStatusItems, PgComputer computer);

    ComputerUpdateStatus createWindowsWsuslessUpdateStatus(EndpointUpdatesDto windowsEndpointPatchesUpdates, PgComputer computer, UpdatePatch updatePatch);
}
