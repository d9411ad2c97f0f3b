/*
 * Reacts to application events by recalculating patch statuses under limitation rules. Computer
 * change events are reduced to changes in group membership, and each added or removed group is
 * passed to the rules service for that computer. Patch filter events trigger recalculation when a
 * filter changes or is deleted.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.event.PatchFilterChangeEvent;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.changeaware.ChangeAwareSetChange;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
public class PatchLimitationEventListener {

    private static final Logger log = LoggerFactory.getLogger(PatchLimitationEventListener.class);

    private final PatchLimitationRulesService patchLimitationRulesService;
    private final BranoviaProperties branoviaProperties;
    private final AuthorizationService authorizationService;
    private final AsyncContext asyncContext;

    /**
     * Runs inside a transaction, so the group lookups and status updates share one unit of work.
     */
    @EventListener
    @Transactional
    public void onComputerChangeEvent(final PgComputerChangeEvent event) {
        // Nothing is done for the "JetAgent" product type or for an event with no changed
        // computers.
        if ("JetAgent".equals(branoviaProperties.getProductType()) || event.getChanged() == null) return;

        Set<PgComputer> computers = event.getChanged().stream()
                .filter(computer -> computer.propertyChanged("group"))
                .collect(Collectors.toSet());
        for (PgComputer computer : computers) {
            try {
                // Unchecked cast: the "group" change entry is taken to be a set change of group
                // statuses.
                ChangeAwareSetChange<ComputerToGroupStatus> groupChanges =
                        (ChangeAwareSetChange<ComputerToGroupStatus>) computer.getChanges().get("group");
                if (groupChanges == null) {
                    continue;
                }
                List<ComputerToGroupStatus> added = groupChanges.getAdded();
                List<ComputerToGroupStatus> removed = groupChanges.getRemoved();

                // Additions are handled before removals, each list in its own system-user call.
                asyncContext.runAsSystemUser(() -> added.forEach(status -> patchLimitationRulesService
                        .updatePatchStatusesOnComputerAssignToGroup(computer.getId(), status.getGroup())));
                asyncContext.runAsSystemUser(() -> removed.forEach(status -> patchLimitationRulesService
                        .updatePatchStatusesOnComputerUnassignFromGroup(computer.getId(), status.getGroup())));
            } catch (Exception ex) {
                log.error("Error while processing PgComputerChangeEvent. Computer id = " + computer.getId(), ex);
            }
        }
    }

    @EventListener
    public void onPatchFilterChanged(PatchFilterChangeEvent event) {
        EventLogger.get().info("Event: " + event);
        PatchFilter patchFilter = event.getObject();

        // Only a CHANGE that actually carries changes and a DELETE trigger work; other event types
        // are ignored.
        switch (event.getType()) {
            case CHANGE:
                if (patchFilter.hasChanges()) {
                    patchLimitationRulesService.updatePatchStatusesOnPatchFilterChange(patchFilter);
                }
                break;
            case DELETE:
                patchLimitationRulesService.updatePatchStatusesOnPatchFilterDelete(patchFilter);
                break;
        }
    }
}
