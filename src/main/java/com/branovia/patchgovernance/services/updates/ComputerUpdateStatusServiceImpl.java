/*
 * Records per-computer update statuses from two sources: a WSUS server's per-update report, and a
 * Windows endpoint's own report when there is no WSUS. Both paths look up the existing status row
 * for the computer and update, or build a new one, then pass it through apply and save it. Apply
 * sets the status and failure and stamps the change times. WSUS status strings go through
 * WsusState to become an endpoint status and an optional failure reason. The endpoint path turns
 * its installed flag into INSTALLED or MISSING.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.services.UpdatesService;

import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes the update statuses of Windows computers, as the WSUS server reports them or as the
 * endpoint itself does when there is no WSUS.
 */
@Service
public class ComputerUpdateStatusServiceImpl implements ComputerUpdateStatusService {

    private static final Logger log = LoggerFactory.getLogger(ComputerUpdateStatusServiceImpl.class);

    @Autowired
    private ComputerUpdateStatusRepository repository;

    /**
     * Injected as a lazy proxy, so the UpdatesService bean is resolved on first use rather than at
     * construction.
     */
    @Autowired
    @Lazy
    private UpdatesService updatesService;

    /**
     * Items of updates not known here, or in a state that says nothing about the computer
     * (NotApplicable, Unknown), are skipped.
     */
    @Override
    @Transactional
    public void createWindowsWsusServerComputerUpdateStatuses(java.util.List<WindowsComputerUpdateItem> updateStatusItems, PgComputer computer) {
        for (WindowsComputerUpdateItem item : updateStatusItems) {
            WsusState state = WsusState.of(item.getStatus());
            // A null status, or a name that matches no constant, yields null and the item is
            // dropped without logging.
            if (state == null) {
                continue;
            }
            UpdatePatch update = updatesService.readByUpdateUid(item.getUpdateId());
            if (update == null) {
                log.debug("WSUS update {} of computer {} is not known", item.getUpdateId(), computer);
                continue;
            }
            // An existing row is reused whatever its source; the WSUS source is stamped only on a
            // newly built row.
            ComputerUpdateStatus status = findOrNew(computer, update, ComputerUpdateStatusSource.WSUS);
            apply(status, state.status, state.failure);
            repository.save(status);
        }
    }

    @Override
    @Transactional
    public ComputerUpdateStatus createWindowsWsuslessUpdateStatus(EndpointUpdatesDto windowsEndpointPatchesUpdates, PgComputer computer,
            UpdatePatch updatePatch) {
        ComputerUpdateStatus status = findOrNew(computer, updatePatch, ComputerUpdateStatusSource.ENDPOINT);
        // A null install id keeps whatever id the row already had.
        if (windowsEndpointPatchesUpdates.getInstallId() != null) {
            status.setInstallId(windowsEndpointPatchesUpdates.getInstallId());
        }
        // A null installed flag counts as not installed, giving MISSING.
        boolean installed = Boolean.TRUE.equals(windowsEndpointPatchesUpdates.getInstalled());
        apply(status, installed ? EndpointUpdateStatus.INSTALLED : EndpointUpdateStatus.MISSING, null);
        return repository.save(status);
    }

    private ComputerUpdateStatus findOrNew(PgComputer computer, UpdatePatch update, ComputerUpdateStatusSource source) {
        // If several rows exist for the pair, only the first one returned is updated.
        return repository.findByComputerAndUpdate(computer, update).stream().findFirst().orElseGet(() -> new ComputerUpdateStatus()
                .setComputer(computer)
                .setUpdate(update)
                .setSource(source)
                .setLastTimeChanged(new Date()));
    }

    /**
     * Sets status and failure, stamping the times of what changed.
     */
    static void apply(ComputerUpdateStatus status, EndpointUpdateStatus newStatus, EndpointUpdateFailureReason failure) {
        Date now = new Date();
        EndpointUpdateStatus old = status.getStatus();
        if (failure == null) {
            status.setNotFailedStatus(newStatus);
        } else {
            // The failure time moves only when the reason differs, so repeated FAILED reports keep
            // the first failure time.
            if (status.getFailureReason() != failure) {
                status.setLastTimeFailureChanged(now);
            }
            status.setStatus(newStatus).setFailure(failure);
        }
        // Example: MISSING to INSTALLED, or INSTALLED to MISSING, stamps both the change time and
        // the install time. MISSING staying MISSING while a failure appears stamps only the
        // failure time.
        if (old != newStatus) {
            status.setLastTimeChanged(now);
            if (newStatus == EndpointUpdateStatus.INSTALLED || old == EndpointUpdateStatus.INSTALLED) {
                status.setLastTimeInstallChanged(now);
            }
        }
    }

    /**
     * Installation states a WSUS server reports per computer and update.
     */
    enum WsusState {
        /**
         * A pending reboot counts as installed.
         */
        INSTALLED(EndpointUpdateStatus.INSTALLED, null),
        INSTALLEDPENDINGREBOOT(EndpointUpdateStatus.INSTALLED, null),
        NOTINSTALLED(EndpointUpdateStatus.MISSING, null),
        DOWNLOADED(EndpointUpdateStatus.MISSING, null),
        /**
         * This is the only state that carries a failure reason; the others go through the
         * not-failed path of apply.
         */
        FAILED(EndpointUpdateStatus.MISSING, EndpointUpdateFailureReason.INSTALL_FAILED);

        final EndpointUpdateStatus status;
        final EndpointUpdateFailureReason failure;

        WsusState(EndpointUpdateStatus status, EndpointUpdateFailureReason failure) {
            this.status = status;
            this.failure = failure;
        }

        static WsusState of(String wsusStatus) {
            if (wsusStatus == null) {
                return null;
            }
            try {
                // Matching ignores case and surrounding spaces, so " installedPendingReboot " maps
                // to INSTALLEDPENDINGREBOOT.
                return valueOf(wsusStatus.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
