/*
 * Runs every minute as the system user and resets connector readiness for endpoint servers in two
 * passes. The timeout pass finds powered-on, healthy, connected servers whose last status is older
 * than the configured number of minutes. For each one it notifies the optional listener, marks the
 * connector disconnected and publishes a readiness reset. The not-ready pass finds servers failing
 * any connector condition, then looks up their readiness records in chunks and resets only those
 * not already in the target state. Both passes run inside one try block, so a failure in the first
 * skips the second until the next run.
 */
package com.branovia.core.endpoints.jobs;

import com.google.common.base.Functions;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.services.EndpointReadinessService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.service.EndpointServerUpdaterFromRuntime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import static java.util.Objects.nonNull;

@Component
public class EndpointServerDisconnectionJob {
    /**
     * The %s takes the epoch-millisecond cutoff, so only servers whose last status was collected
     * at or before that instant match.
     */
    private final static String DISCONNECTION_QUERY_TEMPLATE =
        "{\"$and\":[{\"powerState\":\"ON\"}, {\"lastStatusCollected\":{\"$lte\":%s}}, {\"status\":\"OK\"}, " +
            "{\"vlinkStatus\":\"INSTALLED\"}, {\"vlinkState\":{\"$ne\":\"NOT_CONNECTED\"}}]}";
    /**
     * An $or, so a server matches as soon as any one of the five power, status, vlink or flags
     * conditions does not hold.
     */
    private final static String CONNECTOR_NOT_RDY_QRY = "{\"$or\":[" +
        "{\"powerState\":{\"$ne\":\"ON\"}}, {\"status\":{\"$ne\":\"OK\"}}, " +
        "{\"vlinkStatus\":{\"$ne\":\"INSTALLED\"}}, {\"vlinkState\":{\"$ne\":\"CONNECTED\"}}, " +
        "{\"vlinkFlags\":{\"$not_like\":\"PATCHING_READINESS\"}}]}";
    /**
     * The %s takes a comma-separated id list. Readiness records already NOT_READY are excluded, so
     * they are not reset again; this template is used for servers whose status fields are all set.
     */
    private final static String EP_RDYNESS_NOT_READY_QRY_TEMPL = "{\"$and\":[{\"id\":{\"$in\":[%s]}}, " +
        "{\"connectorReady\":{\"$ne\":\"NOT_READY\"}}]}";
    /**
     * Same id-list template, but it excludes records already UNKNOWN; it is used for servers with
     * a null status, vlinkStatus or vlinkState.
     */
    private final static String EP_RDYNESS_UNKNOWN_QRY_TEMPL = "{\"$and\":[{\"id\":{\"$in\":[%s]}}, " +
        "{\"connectorReady\":{\"$ne\":\"UNKNOWN\"}}]}";
    /**
     * Caps how many ids go into one $in list; for example, 45,000 servers produce chunks of
     * 20,000, 20,000 and 5,000.
     */
    private final static int CHUNK_SIZE = 20_000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Optional bean, so it may be null; every use is guarded by nonNull.
     */
    @Autowired(required = false)
    private EndpointServerChangeListener changeListenerForRuntime;
    @Autowired
    private EndpointServerUpdaterFromRuntime updaterFromRuntime;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private EndpointReadinessService endpointReadinessService;
    @Autowired
    private AsyncContext asyncContext;

    /**
     * fixedDelay starts each run 60 seconds after the previous run finishes, so runs never overlap
     * within one instance. Exceptions, including a bad settings value, are logged and not
     * rethrown, so the schedule keeps going.
     */
    @Scheduled(fixedDelay = 60_000)
    public void evaluate() {
        try {
            asyncContext.runAsSystemUser(() -> {
                processDisconnectionByTimeout();
                processConnectorNotReady();
            });
        } catch (Exception e) {
            logger.warn("Endpoint server disconnected job has failed", e);
        }
    }

    public void processConnectorNotReady() {
        SearchResult<EndpointServer> notReadyEps = endpointServerService.search(new JsonQuery(
            new Filter(CONNECTOR_NOT_RDY_QRY)));
        // Collectors.toMap throws IllegalStateException if the search returns two servers with the
        // same id. The map is later used to turn readiness records back into servers.
        Map<Long, EndpointServer> endpointServerMap = notReadyEps.getResults().stream()
            .collect(Collectors.toMap(EndpointServer::getId, Functions.identity()));
        // The true partition holds servers with any of the three fields null, which are checked
        // against UNKNOWN. The false partition holds the rest, which are checked against
        // NOT_READY.
        Map<Boolean, List<EndpointServer>> unknownAndNotReady = endpointServerMap.values().stream()
            .collect(Collectors.partitioningBy(ep -> ep.getStatus() == null ||
                ep.getVlinkStatus() == null || ep.getVlinkState() == null));
        processInChunks(unknownAndNotReady.get(false), endpointServerMap);
        processInChunks(unknownAndNotReady.get(true), endpointServerMap, EP_RDYNESS_UNKNOWN_QRY_TEMPL);
    }

    private void processInChunks(List<EndpointServer> input, Map<Long, EndpointServer> endpointServerMap) {
        processInChunks(input, endpointServerMap, EP_RDYNESS_NOT_READY_QRY_TEMPL);
    }

    private void processInChunks(List<EndpointServer> input, Map<Long, EndpointServer> endpointServerMap,
                                 String template) {
        if (input == null || input.isEmpty()) {
            return;
        }
        // split the servers into groups of CHUNK_SIZE so each id list query stays bounded
        final int[] counter = {0};
        input.stream()
            .collect(Collectors.groupingBy(o -> counter[0]++ / CHUNK_SIZE, Collectors.toList()))
            .forEach((chunk, servers) -> {
                processForIdsAndQry(endpointServerMap,
                    String.format(template, getIdList(servers)));
            });
    }

    private void processForIdsAndQry(Map<Long, EndpointServer> endpointServerMap, String query) {
        List<EndpointReadiness> results = endpointReadinessService.search(new JsonQuery(
            new Filter(query))).getResults();
        for (EndpointReadiness readiness : results) {
            // The readiness query was restricted to ids from this map, so the lookup finds a
            // server for every returned record.
            EndpointServer server = endpointServerMap.get(readiness.getEndpointId());
            logger.debug("Detected connector disconnected server with cs-id {}, resetting readiness",
                server.getCoreServerId());
            endpointReadinessService.publishReadinessReset(server);
            if (nonNull(changeListenerForRuntime)) {
                changeListenerForRuntime.clearCaches(server.getCoreServerId());
            }
        }
    }

    /**
     * Builds the $in body from server ids; for example, ids 3, 7 and 12 become "3,7,12".
     */
    private String getIdList(List<EndpointServer> endpointServerMap) {
        return endpointServerMap.stream()
            .map(EndpointServer::getId)
            .map(String::valueOf)
            .collect(Collectors.joining(","));
    }

    public void processDisconnectionByTimeout() {
        long disconnectionTime = getTimeForDisconnection();

        SearchResult<EndpointServer> search = endpointServerService.search(new JsonQuery(
            new Filter(String.format(DISCONNECTION_QUERY_TEMPLATE, disconnectionTime))));

        List<EndpointServer> results = search.getResults();

        for (EndpointServer server : results) {
            if (logger.isDebugEnabled()) {
                logger.debug("Detected server with cs-id {} with status last collected {}" +
                        " - marking as disconnected",
                    server.getCoreServerId(), server.getLastStatusCollected());
            }
            // For each server, the listener is told first, then the connector is marked
            // disconnected, then the readiness reset is published.
            if (nonNull(changeListenerForRuntime)) {
                changeListenerForRuntime.onMarkingEndpointServerDisconnected(server.getCoreServerId());
            }
            updaterFromRuntime.setConnectorDisconnected(server.getCoreServerId());
            endpointReadinessService.publishReadinessReset(server);
        }
    }

    /**
     * Reads the setting as whole minutes and subtracts them from now. For example, "15" gives now
     * minus 900,000 ms. A non-numeric value throws NumberFormatException, which evaluate logs.
     */
    private long getTimeForDisconnection() {
        SProperty propertyByKey = settingsService.getPropertyByKey(SettingsKeys.vmsDisconnectionTimeMinutes);
        String disconnectedAfterMinutes = propertyByKey.getValue();
        int numberOfMinutes = Integer.parseInt(disconnectedAfterMinutes);
        return timeService.readCurrentTimeMs() - TimeUnit.MINUTES.toMillis(numberOfMinutes);
    }

}
