/*
 * Batches endpoint server change events and re-evaluates smart group membership for the changed
 * endpoints on a schedule. Events are queued as they are published, and the scheduled run drains
 * the queue as the system user through the inherited queue processing. Each batch is first reduced
 * to one entry per endpoint holding the union of changed property names, or null after a PERSIST.
 * Saved filters touching those properties are then matched against each endpoint, and the
 * computers' groups are updated when there is something to change. The failure hook falls back to
 * a full smart group reimport.
 */
package com.branovia.computergroups.events;

import com.branovia.EventQueueProcessor;
import com.branovia.computergroups.services.SmartGroupEndpointMatcher;
import com.branovia.computergroups.services.SmartGroupPropertyMatcher;
import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.event.util.DelayedTaskExecutor;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.events.EntityAction;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ComputerGroupsForEndpointServerEventsJob
    extends EventQueueProcessor<EndpointServerEntityChangeEvent> {

  private final AsyncContext asyncContext;
  private final BranoviaProperties branoviaProperties;
  private final SmartGroupPropertyMatcher groupPropertyMatcher;
  private final PgComputerService computerService;
  private final EndpointServerService endpointServerService;
  private final SmartGroupService smartGroupService;
  private final DelayedTaskExecutor delayedTaskExecutor;
  private Logger logger = EventLogger.get();

  @Autowired
  public ComputerGroupsForEndpointServerEventsJob(AsyncContext asyncContext,
      BranoviaProperties branoviaProperties,
      SmartGroupPropertyMatcher groupPropertyMatcher,
      PgComputerService computerService,
      EndpointServerService endpointServerService,
      SmartGroupService smartGroupService,
      DelayedTaskExecutor delayedTaskExecutor) {
    this.asyncContext = asyncContext;
    this.branoviaProperties = branoviaProperties;
    this.groupPropertyMatcher = groupPropertyMatcher;
    this.computerService = computerService;
    this.endpointServerService = endpointServerService;
    this.smartGroupService = smartGroupService;
    this.delayedTaskExecutor = delayedTaskExecutor;
  }

  /**
   * The properties are in seconds, and the literal 000 appended in each expression turns them into
   * milliseconds. With the defaults, 90 becomes a 90000 ms initial delay, and 10 becomes a 10000
   * ms pause between the end of one run and the start of the next.
   */
  @Scheduled(initialDelayString = "${groups.event.job.initial.delay.sec:90}000", fixedDelayString = "${groups.event.job.interval.sec:10}000")
  public void run() {
    runJob();
  }

  /**
   * Exceptions from queue processing are caught and logged here rather than propagating to the
   * scheduler.
   */
  protected void runJob() {
    final String logStr = getJobName();
    try {
      logger.debug("{}: start", logStr);
      asyncContext.runAsSystemUser(this::processEventQueue);
      logger.debug("{}: end", logStr);
    } catch (Exception ex) {
      logger.error(logStr + ": failed", ex);
    }
  }

  private String getJobName() {
    return "Smart Groups event job";
  }

  @Override
  protected void processEvents(Collection<EndpointServerEntityChangeEvent> events) {
    logger.info("Event: " + events);
    // reduceToProperties fills this with every endpoint id in the batch, including ids whose later
    // events were skipped after a PERSIST.
    Collection<Long> epIds = new HashSet<>();
    Collection<Pair<EndpointServer, Set<String>>> reducedEvents = reduceToProperties(events, epIds);
    // One matcher is built per batch from all collected ids and shared by every endpoint in the
    // stream below.
    SmartGroupEndpointMatcher groupEndpointMatcher = new SmartGroupEndpointMatcher(endpointServerService, epIds);
    reducedEvents.stream()
        // find the groups that have filters that include at least one of changed properties
        .map(props -> {
          logger.info("Events properties [{}] for EP {}", props.getSec(), props.getFirst());
          // The pair keeps the endpoint alongside its candidate filters so that later stages and
          // log lines can still refer to it.
          return new Pair<>(props.getFirst(), groupPropertyMatcher.matchToGroups(props.getSec())); })
        .filter(matchedSavedFilters -> {
          logger.info("Following matched saved filters [{}] found for EP {} by events properties", matchedSavedFilters.getSec(), matchedSavedFilters.getFirst());
          // Endpoints with no candidate filters are dropped here, so no per-endpoint match runs
          // for them.
          return !matchedSavedFilters.getSec().isEmpty();
        })
        // for these groups find whether they really match the target EP
        .map(groupsByProps -> new Pair<>(groupsByProps.getFirst(),
                groupEndpointMatcher.matchByEndpoint(groupsByProps.getFirst(), groupsByProps.getSec())))
        .forEach(epGroups -> {
          EndpointServer endpointServer = epGroups.getFirst();
          // Only endpoints that passed the filter above reach this point, so tracked changes on
          // the other endpoints stay recorded. Clearing happens before the update, so a
          // PermissionException below does not leave the changes in place.
          if (endpointServer.hasChanges()) {
            endpointServer.getChanges().clear();
          }
          try {
            Map<Boolean, Set<SavedFilter>> groupChanges = epGroups.getSec();
            logger.info("Groups to change {} for EP {}", groupChanges, endpointServer);
            // Checks every Boolean-keyed set; if all of them are empty, for example {true=[],
            // false=[]}, the update call is skipped.
            if (groupChanges.entrySet().stream().map(Map.Entry::getValue).anyMatch(groups -> !groups.isEmpty())) {
              // only change the groups that need to be changed
              computerService.updateComputerGroups(groupChanges, endpointServer);
            }
          } catch (PermissionException ex) {
            // A permission failure for one endpoint is logged, and the stream goes on with the
            // remaining endpoints instead of failing the whole batch.
            logger.error("Was not able to process computer group update", ex);
          }
        });
  }

  /**
   * Merges a batch into one entry per endpoint id, keeping the first event's entity instance and
   * adding up changed property names. For example, UPDATE{name} then UPDATE{os} for endpoint 5
   * yields (endpoint, {name, os}); a PERSIST for 5 anywhere in the batch turns the set into null,
   * and it stays null.
   */
  private Collection<Pair<EndpointServer, Set<String>>> reduceToProperties(Collection<EndpointServerEntityChangeEvent> events, Collection<Long> epIds) {
    Map<Long, Pair<EndpointServer, Set<String>>> reducedProperties = new HashMap<>();
    for (EndpointServerEntityChangeEvent event : events) {
      EndpointServer endpointServer = event.getEntity();
      Long epId = endpointServer.getId();
      epIds.add(epId);
      Pair<EndpointServer, Set<String>> epProperties = reducedProperties.get(epId);
      // null properties were recorded for a PERSIST event,
      // so other events are skipped as all filters have to be considered
      if (epProperties != null && epProperties.getSec() == null) {
        continue;
      }
      Map<String, Object> changes = endpointServer.getChanges();
      // PERSIST yields null, and an update without a change map yields an empty set that adds
      // nothing when merged. The key set is copied, so a later addAll never writes into the
      // entity's change map.
      Set<String> propertyNames = event.getAction() == EntityAction.PERSIST ? null :
          changes == null ? new HashSet<>() : new HashSet<>(changes.keySet());

      if (epProperties == null) {
        reducedProperties.put(epId, new Pair<>(endpointServer, propertyNames));
      } else if (propertyNames == null) {
        // A PERSIST arriving after earlier updates replaces their accumulated names with null.
        epProperties.setSec(null);
      } else {
        epProperties.getSec().addAll(propertyNames);
      }
    }
    // Values come back in HashMap order, so endpoints are processed in no particular order.
    return reducedProperties.values();
  }

  @Override
  protected void onEventProcessingFailure() {
    logger.warn("Running full reimport of smart groups after computer group update failure");
    smartGroupService.importSmartGroups();
  }

  @Override
  protected boolean isBulkProcessing() {
    // Returns true, selecting bulk mode in the base processor, which fits processEvents merging a
    // whole collection at once.
    return true;
  }

  @EventListener
  public void onChange(EndpointServerEntityChangeEvent endpointServerChangeEvent) {
    // Property matching waits for the scheduled run, while delayed tasks for this endpoint run
    // right away on the publishing thread.
    addEvent(endpointServerChangeEvent);
    delayedTaskExecutor.processTasks(endpointServerChangeEvent.getEntity());
  }
}
