/*
 * Keeps smart group membership on computers in step with saved filter changes. Each change event
 * is handled asynchronously, one at a time under a shared lock, as the system user inside a
 * transaction. The event action decides an old and a new filter query. Computers found by the
 * query diff of new against old gain the smart group, and those found by the diff of old against
 * new lose it. Removal or a move to DELETING also marks the filter's computer groups deleted,
 * while creation, update and failure states are logged and a changed patching flag is applied
 * along the way.
 */
package com.branovia.computergroups.events;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.computergroups.services.EndpointServerFilterCompareUtil;
import com.branovia.computergroups.services.SmartGroupLogger;
import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.events.EntityAction;
import com.branovia.model.events.SavedFilterEntityChangeEvent;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SavedFilterEventListener {

  /**
   * Serializes the handling of all events in this listener, even though each one arrives on its
   * own async thread.
   */
  private final ReentrantLock lock = new ReentrantLock();
  private final AsyncContext asyncContext;
  private final PgComputerService computerService;
  private final EndpointServerFilterCompareUtil filterCompareUtil;
  private final TransactionalExecutor txExec;
  private final SmartGroupService smartGroupService;
  private final SmartGroupLogger smartGroupLogger;
  private final SavedFilterService savedFilterService;

  @Autowired
  public SavedFilterEventListener(AsyncContext asyncContext, PgComputerService computerService, EndpointServerFilterCompareUtil filterCompareUtil,
  									TransactionalExecutor txExec,
  									SmartGroupService smartGroupService,
  									SmartGroupLogger smartGroupLogger,
  									SavedFilterService savedFilterService) {
    this.asyncContext = asyncContext;
    this.computerService = computerService;
    this.filterCompareUtil = filterCompareUtil;
    this.txExec = txExec;
    this.smartGroupService = smartGroupService;
    this.smartGroupLogger = smartGroupLogger;
    this.savedFilterService = savedFilterService;
  }

  @Async
  @EventListener
  public void onEntityChangeEvent(SavedFilterEntityChangeEvent event) {
    EventLogger.get().info("Event: " + event);
    SavedFilter savedFilter = event.getEntity();
    // The filter named "All Servers" is excluded by name from all membership handling and logging
    // below.
    if (savedFilter.getName().equals("All Servers")) {
      return;
    }
    try {
      lock.lock();
      // The lock is released in the finally block only after this call returns.
      asyncContext.runAsSystemUser(() -> txExec.execute(() -> {
        String oldFilterValue = null;
        String newFilterValue = null;
        EntityAction action = event.getAction();
        boolean removeGroups = false;
        GroupStatus status = savedFilter.getStatus();
        switch (action) {
          // Only a new value is set, so the add diff below is taken against a null old query.
          case PERSIST:
            newFilterValue = savedFilter.getFilter();
            smartGroupLogger.logCreated(savedFilter);
            break;
          case REMOVE:
            // A removed filter whose status is null or already DELETED is skipped entirely.
            // Otherwise its current filter becomes the old query with no new one, and its groups
            // are later marked deleted.
            if (status != null && status != GroupStatus.DELETED) {
              oldFilterValue = savedFilter.getFilter();
              removeGroups = true;
            }
            break;
          case UPDATE:
            if (savedFilter.propertyChanged("filter")) {
              // Uses the value recorded for "filter" in the change map as the old query text and
              // the current value as the new one.
              oldFilterValue = (String) savedFilter.getChanges().get("filter");
              newFilterValue = savedFilter.getFilter();
              smartGroupLogger.logUpdated(savedFilter);
            }
            // Other statuses have no case here. On DELETING, the old query is reset to the current
            // filter, so if the filter also changed, old and new then hold the same text.
            if (savedFilter.propertyChanged("status") && status != null) {
              switch (status) {
                case CREATE_FAILED:
                  smartGroupLogger.logCreationFailed(savedFilter, status.getMessage());
                  break;
                case SYNC_FAILED:
                  smartGroupLogger.logSyncFailed(savedFilter, status.getMessage());
                  break;
                case DELETING:
                  oldFilterValue = savedFilter.getFilter();
                  removeGroups = true;
                  break;
              }
            }
            if (savedFilter.propertyChanged("isForPatching")) {
                // Evaluates the current filter alone, with a null second query, and passes every
                // resulting computer to updateForPatchingGroups.
                List<PgComputer> computers = extractComputers(filterCompareUtil.getEndpointServerQueryDiff(
                    cloneQuery(createQuery(savedFilter.getFilter())), null));
                computerService.updateForPatchingGroups(savedFilter, computers);
            }
            break;
        }
        if (oldFilterValue != null || newFilterValue != null) {
          JsonQuery newFilterQuery = createQuery(newFilterValue);
          JsonQuery oldFilterQuery = createQuery(oldFilterValue);
          // cloneQuery gives the first diff its own copies, so the second diff, which takes the
          // original objects, is untouched by anything the first call does to them.
          List<PgComputer> toAddGroup =
                  extractComputers(filterCompareUtil
                          .getEndpointServerQueryDiff(cloneQuery(newFilterQuery), cloneQuery(oldFilterQuery)));
          computerService.addSmartGroupToComputers(savedFilter, toAddGroup);
          List<PgComputer> toRemoveGroup =
                  extractComputers(filterCompareUtil.getEndpointServerQueryDiff(oldFilterQuery, newFilterQuery));
          computerService.removeSmartGroupFromComputers(savedFilter, toRemoveGroup);
          if (action != EntityAction.REMOVE) {
            // Unless the filter was removed, a filter left with no computer groups is set to READY
            // through a fresh read-and-update.
            if (savedFilter.getComputerGroups().isEmpty()) {
              savedFilterService.readAndUpdate(savedFilter.getId(), false, sf -> sf.setStatus(GroupStatus.READY));
            }
          }
        }
        if (removeGroups) {
          // This runs after the membership removal above, within the same transaction.
          smartGroupService.markComputerGroupsDeleted(savedFilter);
        }
      }));


    } finally {
      lock.unlock();
    }
  }

  private JsonQuery cloneQuery(JsonQuery query) {
      // Rebuilds a JsonQuery from the same query text, so the copy shares no Filter object with
      // its source.
      return query == null ? null : new JsonQuery(new Filter(query.getFilter().getQuery()));
  }

  private JsonQuery createQuery(String filterValue) {
    // Null filter text yields a null query, which the diff calls receive as it is.
    return filterValue == null ? null : new JsonQuery(new Filter(filterValue));
  }

  private List<PgComputer> extractComputers(SearchResult<EndpointServer> serversResult) {
      // Each endpoint maps to the first computer the service returns for it; endpoints with no
      // computer are dropped.
      return serversResult.getResults().stream()
                .map(computerService::readByEndpointServer)
                .filter(list -> list.size() > 0)
                .map(list -> list.get(0))
                .collect(Collectors.toList());
  }
}
