/*
 * Answers whether a patch is ignored on a computer by caching, per thread, the ignored patch ids
 * of the last computer asked about. A call for a different computer replaces that cache, and clear
 * drops the thread's entry. The remaining methods hand off to the rules service or the helper.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ComputerIgnoredPatchesCacheImpl implements ComputerIgnoredPatchesCache {

    @Autowired
    @Lazy
    private PatchLimitationRulesService patchLimitationService;

    @Autowired
    private PatchLimitationRulesHelper helper;

    private final ThreadLocal<PgComputer> computer = new ThreadLocal<>();

    private final ThreadLocal<Set<Long>> patches = new ThreadLocal<>();

    public Set<Long> getPatchIds(PgComputer comp) {
        // Only one computer is kept per thread and it is matched by id, so alternating between
        // computers A and B reloads the set on every call.
        if (computer.get() == null || !computer.get().getId().equals(comp.getId())) {
            computer.set(comp);
            patches.set(patchLimitationService.getIgnoredPatchIdsForComputer(comp));
        }
        return patches.get();
    }

    public boolean isPatchIgnored(PgComputer computer, UpdatePatch update) {
        return getPatchIds(computer).contains(update.getId());
    }

    public void clear() {
        computer.remove();
        patches.remove();
    }

    public EndpointUpdateStatus getIgnoredCounterpart(EndpointUpdateStatus updateStatus) {
        return helper.getIgnoredCounterpart(updateStatus);
    }

    public void setLockBySavedFilters(Set<SavedFilter> filters) {
        patchLimitationService.lockLimitationRecordsBySavedFilters(filters);
    }

    public ComputerUpdateStatus setStatusConsideringIgnored(
            ComputerUpdateStatus computerStatus,
            EndpointUpdateStatus patchStatus
    ) {
        // Installed and superseding-installed statuses are stored as given even when the patch is
        // ignored.
        if (EndpointUpdateStatus.INSTALLED != patchStatus &&
                EndpointUpdateStatus.SUPERSEDING_INSTALLED != patchStatus &&
                isPatchIgnored(computerStatus.getComputer(), computerStatus.getUpdate())) {

            // For an ignored patch only MISSING becomes IGNORED_MISSING; any other status passes
            // through unchanged.
            computerStatus.setNotFailedStatus(patchStatus == EndpointUpdateStatus.MISSING ?
                    EndpointUpdateStatus.IGNORED_MISSING :
                    patchStatus
            );
        } else {
            computerStatus.setNotFailedStatus(patchStatus);
        }
        return computerStatus;
    }
}
