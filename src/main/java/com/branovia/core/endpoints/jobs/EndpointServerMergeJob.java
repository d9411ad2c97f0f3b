/*
 * Periodically merges duplicate endpoint server records as the system user, unless the
 * schedulers.endpoint.re-merge.enabled setting is false. Depending on a property, it either groups
 * hostname duplicates alone, or groups IP duplicates and MAC duplicates by hostname prefix. It
 * then always groups AWS duplicates by region and instance UUID. Each candidate list comes from
 * EndpointServerService. Each group goes back to resolveDuplicates, with true for the IP and MAC
 * groupings and false for the hostname and AWS ones.
 */
package com.branovia.core.endpoints.jobs;

import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.AsyncContext;
import com.branovia.model.EndpointServer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.HostnameUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class EndpointServerMergeJob {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Appending "000" turns the seconds property into milliseconds. The defaults give "300000", a
     * first run after 300 s, and "120000", 120 s between the end of one run and the start of the
     * next.
     */
    @Scheduled(
        initialDelayString = "${job.endpoint.re-merge.initial-delay.sec:300}000",
        fixedDelayString = "${job.endpoint.re-merge.delay.sec:120}000")
    public void evaluate() {
        try {
            boolean enabled = configurationService.readBoolean("schedulers.endpoint.re-merge.enabled", true);
            if (!enabled) {
                return;
            }
            asyncContext.runAsSystemUser(this::runSecure);
        } catch (Exception e) {
            logger.warn("Endpoint server merge job has failed", e);
        }
    }

    /**
     * The mode is chosen on each run from the properties bean. The AWS pass runs in both modes,
     * after the hostname-based passes. The method returns null only because of its Void return
     * type.
     */
    public Void runSecure() {
        if (this.branoviaProperties.getMergeEndpointsByHostnameOnly()) {
            mergeHostnameDuplicates();
        } else {
            mergeHostnameAndIpDuplicates();
            mergeHostnameAndMacDuplicates();
        }
        mergeAwsDuplicates();
        return null;
    }

    /**
     * Groups by "region:instanceUuid". Every group, including single-server ones, is passed to
     * resolveDuplicates.
     */
    private void mergeAwsDuplicates() {
        List<EndpointServer> duplicates = endpointServerService.readAwsDuplicates();
        Map<String, List<EndpointServer>> groupedServers = new HashMap<>(duplicates.size() / 2);
        for (EndpointServer server : duplicates) {
            String zoneAndUid = server.getAwsRegion() + ":" + server.getInstanceUuid();
            groupedServers.computeIfAbsent(zoneAndUid, l -> new LinkedList<>()).add(server);
        }
        groupedServers.values().forEach(comps -> endpointServerService.resolveDuplicates(comps, false));
    }

    /**
     * Servers whose hostname prefix is null are skipped. A server with several IPs joins one group
     * per "prefix:ip" key, with the prefix lowercased and the IP kept as is. The present check
     * stops the same server entering a group twice when its IP list repeats an entry.
     */
    private void mergeHostnameAndIpDuplicates() {
        List<EndpointServer> duplicates = endpointServerService.readIpDuplicates();
        Map<String, List<EndpointServer>> groupedServers = new HashMap<>(duplicates.size() / 2);
        for (EndpointServer server : duplicates) {
            String hostNamePrefix = getHostNamePrefix(server.getHostName());
            if (hostNamePrefix == null) {
                continue;
            }

            for (String ip : server.getIps()) {
                List<EndpointServer> byIp = groupedServers
                    .computeIfAbsent(hostNamePrefix.toLowerCase() + ":" + ip, l -> new LinkedList<>());

                boolean present = byIp.stream().anyMatch(ep -> ep.getId().equals(server.getId()));
                if (!present) {
                    byIp.add(server);
                }
            }
        }
        // Two keys can hold the same servers. For example, A (id 1) and B (id 2) sharing ip1 and
        // ip2 give two groups, both {1,2}. Set.add returns false for the second one, so each
        // distinct server set is resolved only once. Groups of one are dropped first.
        Set<Set<Long>> idSet = new HashSet<>();
        groupedServers.values().stream()
            .filter(l -> l.size() > 1)
            .filter(l -> idSet.add(makeIdSet(l)))
            .forEach(comps -> endpointServerService.resolveDuplicates(comps, true));
    }

    private void mergeHostnameAndMacDuplicates() {
        List<EndpointServer> duplicates = endpointServerService.readMacDuplicates();
        Map<String, List<EndpointServer>> groupedServers = new HashMap<>(duplicates.size() / 2);
        for (EndpointServer server : duplicates) {
            String hostNamePrefix = getHostNamePrefix(server.getHostName());
            if (hostNamePrefix == null) {
                continue;
            }

            // The prefix and the MAC are both lowercased, so keys match regardless of case. Unlike
            // the IP pass, each server falls into exactly one group.
            String key = hostNamePrefix.toLowerCase() + ":" + server.getMacAddress().toLowerCase();

            groupedServers.computeIfAbsent(key, l -> new LinkedList<>()).add(server);
        }
        groupedServers.values().stream()
            .filter(l -> l.size() > 1)
            .forEach(comps -> endpointServerService.resolveDuplicates(comps, true));
    }

    /**
     * Groups by the full lowercased hostname, not the prefix. Every group, including single-server
     * ones, goes to resolveDuplicates.
     */
    private void mergeHostnameDuplicates() {
        List<EndpointServer> duplicates = endpointServerService.readHostnameDuplicates();
        Map<String, List<EndpointServer>> groupedServers = new HashMap<>(duplicates.size() / 2);
        for (EndpointServer server : duplicates) {
            groupedServers.computeIfAbsent(server.getHostName().toLowerCase(), l -> new LinkedList<>()).add(server);
        }
        groupedServers.values().forEach(comps -> endpointServerService.resolveDuplicates(comps, false));
    }

    private Set<Long> makeIdSet(List<EndpointServer> endpoints) {
        return endpoints.stream().map(EndpointServer::getId)
            .collect(Collectors.toSet());
    }

    private String getHostNamePrefix(String hostName) {
        return HostnameUtil.getHostNamePrefix(hostName);
    }
}
