/*
 * Tracks endpoints that compliance evaluation should handle within a deadline and raises a timeout
 * alert for any still pending past it. Entries come from a startup query of recently discovered
 * endpoints and from endpoint-persist and tag-add events, and leave on endpoint removal or when a
 * scheduled pass finds they are no longer evaluation candidates. Each pass, run as the system
 * user, prunes non-candidates first, then reports expired entries through the alert email utility.
 * That utility calls hasWatchedEndpoints before sending an evaluation-restored email.
 */
package com.branovia.management.compliance.alert.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EndpointServerTagChangeEvent;
import com.branovia.event.EventLogger;
import com.branovia.event.EventType;
import com.branovia.management.compliance.evaluation.services.ComplianceEvaluationHelper;
import com.branovia.model.EndpointServer;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.events.EntityAction;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ComplianceAlertWatchDogImpl implements ComplianceAlertWatchDog {
    private static final Logger log = LoggerFactory.getLogger(ComplianceAlertWatchDogImpl.class);

    /**
     * Holds at most one entry per endpoint id, since entry equality ignores the deadline;
     * iteration works on a snapshot, so listeners can add or remove during a pass.
     */
    private Set<EndpointServerAlertTimestamp> watchingAfter = new CopyOnWriteArraySet<>();

    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TimeService timeService;
    @Autowired
    ComplianceAlertEmailUtil alertEmailUtil;
    @Autowired
    private ComplianceEvaluationHelper rulesEvaluationUtil;
    @Autowired
    private QueryEngineService queryEngineService;

    private boolean enabled = true;
    /**
     * Offset in milliseconds; init replaces this default with the configured seconds times 1000,
     * e.g. 7200 gives 7,200,000.
     */
    private long defaultAlertTimeout = 2 * 60 * 60 * 1000L;//2 hrs

    @PostConstruct
    private void init() {
        // populateCandidates still runs when disabled, but watchEndpoint then ignores every id,
        // leaving the set empty.
        enabled = branoviaProperties.getComplianceAlertWatchdogJobEnabled();
        defaultAlertTimeout = branoviaProperties.getComplianceAlertTimeoutSec() * 1000L;
        populateCandidates();
    }

    /**
     * Endpoint id paired with the absolute time in milliseconds after which it counts as timed
     * out; equality uses only the id, so a probe built with deadline 0 finds or removes the real
     * entry.
     */
    static class EndpointServerAlertTimestamp {
        private Long endpointId;
        private long alertTimestamp;

        EndpointServerAlertTimestamp(Long endpointId, long alertTimestamp) {
            this.endpointId = endpointId;
            this.alertTimestamp = alertTimestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof EndpointServerAlertTimestamp)) {
                return false;
            }
            EndpointServerAlertTimestamp alertTimestamp = (EndpointServerAlertTimestamp) o;
            return this.endpointId.equals(alertTimestamp.endpointId);
        }

        @Override
        public int hashCode() {
            return this.endpointId.hashCode();
        }
    }

    public void watchEndpoint(Long endpointId) {
        watchEndpoint(endpointId, defaultAlertTimeout);
    }

    /**
     * Adding an id already present leaves the set unchanged, so a later persist or tag event keeps
     * the earlier deadline rather than extending it.
     */
    private void watchEndpoint(Long endpointId, long completionTimeoutMilliSec) {
        if (!enabled) {
            log.debug("Compliance alert watchdog is disabled. Cannot watch for {}", endpointId);
            return;
        }
        log.debug("Watching endpoint: {}", endpointId);
        watchingAfter.add(new EndpointServerAlertTimestamp(endpointId, timeService.readCurrentTimeMs() + completionTimeoutMilliSec));
    }

    public void watchEndpointIfNotWatched(Long endpointId, long completionTimeoutMilliSec) {
        if (!watchingAfter.contains(new EndpointServerAlertTimestamp(endpointId, 0))) {
            watchEndpoint(endpointId, completionTimeoutMilliSec);
        }
    }

    public boolean unwatchEndpoint(Long endpointId) {
        return watchingAfter.remove(new EndpointServerAlertTimestamp(endpointId, 0));
    }

    @Override
    public boolean hasWatchedEndpoints() {
        return !watchingAfter.isEmpty();
    }

    /**
     * The literal 000 appended to each resolved seconds value makes milliseconds: default 1800
     * becomes 1800000 (30 minutes), 300 becomes 300000.
     */
    @Scheduled(initialDelayString = "${compliance.alert.watchdog.initial.delay.sec:1800}000",//30 min
            fixedDelayString = "${compliance.alert.watchdog.interval.sec:300}000")//5 min
    public void run() {
        if (!enabled) {
            return;
        }
        try {
            log.debug("triggering compliance.alert.watchdog job");
            // Pruning comes first so endpoints that stopped being candidates are not reported as
            // timed out.
            asyncContext.runAsSystemUser(()->{
                removeInapplicable();
                checkAlertTimeouts();
            });
            log.debug("compliance.alert.watchdog job is done");
        } catch (Exception ex) {
            log.warn("compliance.alert.watchdog job failed", ex);
        }

    }

    /**
     * If rule evaluation throws, an evaluation exception alert is sent and the exception rethrown,
     * so this pass skips the timeout check.
     */
    private void removeInapplicable() {

        Set<Long> epIds;
        try {
            epIds = rulesEvaluationUtil.evaluateRules().getCandidates().stream()
                    .map(ex -> ex.getEndpoint().getId())
                    .collect(Collectors.toCollection(HashSet::new));
        } catch(Exception e) {
            alertEmailUtil.reportAlert(AlertType.EVALUATION_EXCEPTION, e.getMessage());
            throw e;
        }
        List<EndpointServerAlertTimestamp> toRemove = new LinkedList<>();
        for (EndpointServerAlertTimestamp endpointServerAlertTimestamp : watchingAfter) {
            if (!epIds.contains(endpointServerAlertTimestamp.endpointId)) {
                toRemove.add(endpointServerAlertTimestamp);
            }
        }
        watchingAfter.removeAll(toRemove);
    }



    /**
     * Expired entries stay in the set, so each pass reports them again; the email utility's stored
     * alert list limits that to one mail until a restore clears it.
     */
    private void checkAlertTimeouts() {
        long now = timeService.readCurrentTimeMs();
        for (EndpointServerAlertTimestamp endpointServerAlertTimestamp : watchingAfter) {
            if (now > endpointServerAlertTimestamp.alertTimestamp) {
                processTimeout(endpointServerAlertTimestamp);
            }
        }
    }

    private void processTimeout(EndpointServerAlertTimestamp alertTimestamp) {
        // Because the email utility deduplicates by alert type, only the first timed-out endpoint
        // id reaches an email until a restore.
        alertEmailUtil.reportAlert(AlertType.SERVICE_TIMEOUT, "Timeout. Endpoint '" + alertTimestamp.endpointId + "' was not processed");
    }

    @EventListener
    public void onEndpointNewOrDelete(EndpointServerEntityChangeEvent event) {
        EventLogger.get().info("Event: " + event);
        // A new endpoint gets the full default deadline, a removed one is dropped, and other
        // actions are ignored.
        if (EntityAction.PERSIST == event.getAction()) {
            watchEndpoint((event.getEntity()).getId());
        } else if (EntityAction.REMOVE == event.getAction()) {
            unwatchEndpoint((event.getEntity()).getId());
        }
    }

    @EventListener
    public void onTagAssignmentChange(EndpointServerTagChangeEvent event) {
        EventLogger.get().info("Event: " + event);
        // Only tag additions start a watch; an endpoint already watched keeps its deadline.
        if (EventType.ADD == event.getType()) {
            watchEndpoint((event.getObject()).getId());
        }
    }

    private void populateCandidates() {
        long now = timeService.readCurrentTimeMs();
        // Only endpoints discovered within the last timeout window are loaded, each with its
        // remaining time. Example: two-hour timeout, discovered 30 minutes ago, passes 90 minutes,
        // so the deadline lands two hours after discovery.
        long notOlder = now - defaultAlertTimeout;
        // remaining time until the endpoint's alert deadline (discovery time + default timeout)
        queryEngineService.executeQuery(EndpointServer.class, new JsonQuery(new Filter("{\"initialDiscoveredTime\":{\"$gt\":" + notOlder  + "}}"))).getResults()
                .forEach(ep -> watchEndpoint(ep.getId(), ep.getInitialDiscoveredTime().getTime() + defaultAlertTimeout - now));
    }
}
