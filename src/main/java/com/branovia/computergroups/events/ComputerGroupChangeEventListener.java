/*
 * Handles computer group change events in a new transaction, running as the system user, and acts
 * only when the group's status property changed. It writes audit entries when a WSUS-sourced group
 * is created or moves to DELETING. When a group reaches DELETED, it detaches the group from its
 * saved filter, deletes that filter if its status is null or DELETED, and then deletes the group.
 * For groups not yet deleted, it recalculates the linked filter's status. The group's change
 * record is cleared whenever processing does not throw, and failures are logged rather than
 * rethrown.
 */
package com.branovia.computergroups.events;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.event.util.DelayedTaskExecutor;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.events.ComputerGroupChangeEvent;
import com.branovia.model.events.EntityAction;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.utils.IdentifiableWrapper;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ComputerGroupChangeEventListener {

  private Logger logger = EventLogger.get();
  private final SavedFilterService savedFilterService;
  private final AsyncContext asyncContext;
  private final ComputerGroupsService computerGroupsService;
  private final DelayedTaskExecutor delayedTaskExecutor;
  private final LogService logService;

  @Autowired
  public ComputerGroupChangeEventListener(SavedFilterService savedFilterService, AsyncContext asyncContext,
      ComputerGroupsService computerGroupsService, DelayedTaskExecutor delayedTaskExecutor, LogService logService) {
    this.savedFilterService = savedFilterService;
    this.asyncContext = asyncContext;
    this.computerGroupsService = computerGroupsService;
    this.delayedTaskExecutor = delayedTaskExecutor;
    this.logService = logService;
  }

  /**
   * REQUIRES_NEW makes these updates commit in their own transaction, separate from any
   * transaction the publisher is running in.
   */
  @EventListener
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void onGroupChange(ComputerGroupChangeEvent event) {
    logger.info("Event: " + event);
    asyncContext.runAsSystemUser(() -> {
        try {
            ComputerGroup group = event.getEntity();
            // Only status transitions are handled; any other property change goes straight to
            // clearing the change record.
            if (group.propertyChanged("status")) {
                if (event.getAction() == EntityAction.PERSIST && ComputerGroupSource.WSUS == group.getSource()) {
                    logService.auditByLoggedInUser(
                        Messages.message("log.computer-group.wsus.group.created", group.getName()), Messages.message("log.computer-group.wsus.group.created.details"));
                }
                if (group.getStatus() == GroupStatus.DELETING && ComputerGroupSource.WSUS == group.getSource()) {
                    logService.auditByLoggedInUser(
                        Messages.message("log.computer-group.wsus.group.deleting", group.getName()), Messages.message("log.computer-group.wsus.group.deleting.details"));
                }
                // sf is replaced inside the DELETED branch, but the recalculation further down
                // only runs for groups that are not deleted, so it always uses this value.
                SavedFilter sf = group.getSavedFilter();
                if (group.getStatus() == GroupStatus.DELETED) {
                    if (sf != null) {
                        // readAndUpdate reloads the filter by id and removes this group from it; a
                        // null result skips the cleanup below.
                        sf = savedFilterService.readAndUpdate(sf.getId(), false, savedFilter -> savedFilter.removeComputerGroup(group));
                        if (sf != null) {
                            GroupStatus savedFilterStatus = sf.getStatus();
                            // Only a filter whose status is null or DELETED is removed; with any
                            // other status the filter stays after this group is detached.
                            if (savedFilterStatus == null || savedFilterStatus == GroupStatus.DELETED) {
                                savedFilterService.deleteById(sf.getId());
                            }
                        }
                    }
                    // The group itself is deleted whether or not it had a saved filter.
                    computerGroupsService.deleteGroup(group.getId());
                }
                if (group.getStatus() != GroupStatus.DELETED && sf != null) {
                    // Recomputes the filter's own status now that one of its groups changed
                    // status.
                    savedFilterService.readAndUpdate(sf.getId(), false, SavedFilter::calculateStatus);
                }
                // Runs delayed tasks queued for this group, which is passed wrapped; this is
                // reached only on a status change.
                delayedTaskExecutor.processTasks(new IdentifiableWrapper(group));
            }
            // Clearing the recorded changes keeps a later event on this same group instance from
            // seeing this status change again through propertyChanged.
            group.clearChanges();
        } catch (Exception e) {
            // The exception stops here after logging, so the publisher of the event sees no
            // failure.
            logger.error("Failed to process ComputerGroupChangeEvent: " + event, e);
        }
    });
  }
}
