/*
 * Turns one backend's CSV discovery report into BackendDiscoveryEntry objects and then marks the
 * entries that match known endpoint servers. parse validates each row and maps it to an entry.
 * Every entry is stamped with the backend's tool, name and host and starts as UNMANAGED.
 * resolveAgentsVirtualLevel then queries endpointServerService in IP chunks through a JSON filter.
 * It switches each matched entry to MANAGED and fills a missing agent version from the server's
 * agent installations. Both phases work on the same entries list, and the second phase changes its
 * objects in place.
 */
package com.branovia.core.discovery.backend.parsers;

import com.branovia.core.backends.entities.Backend;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.backend.services.BackendPolicyGroupsNormalizer;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackendDiscoveryParser {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private BackendPolicyGroupsNormalizer backendPolicyGroupsNormalizer;

    /**
     * Column positions within a report row. parse accepts only rows with exactly nine values, so
     * indexes 0 to 8 are always present.
     */
    private static final int ENDPOINT_NAME = 0;
    private static final int ENDPOINT_HOST = 1;
    private static final int ENDPOINT_IP = 2;
    private static final int IS_DEPLOYED = 3;
    private static final int POLICY_GROUPS = 4;
    private static final int AGENT_VERSION = 5;
    private static final int IS_CONNECTED = 6;
    private static final int AGENT_STATUS = 7;
    private static final int AGENT_STATUS_REASON = 8;

    /**
     * Every CSV row becomes one entry, in report order, and no header row is skipped. A row
     * without exactly nine values throws IllegalArgumentException, so no partial list is returned.
     * CsvValidationException from the reader propagates unchanged.
     */
    public List<BackendDiscoveryEntry> parse(Backend backend, InputStream reportContent) throws CsvValidationException {
        Validate.notNull(backend, "Backend is null");
        Validate.notNull(reportContent, "Discovery data is null");
        List<BackendDiscoveryEntry> entries = new ArrayList<>();
        // Tells two failures apart. An IOException while reading rows is rethrown as
        // UncheckedIOException. One raised only when closing the reader after every row was read
        // is logged, and the parsed entries are kept.
        boolean readComplete = false;
        // InputStreamReader without a charset decodes with the platform default charset. Closing
        // the reader at the end of the block also closes the caller's stream.
        try (CSVReader reader = new CSVReader(new InputStreamReader(reportContent))) {
            String[] line;
            while ((line = reader.readNext()) != null) {
                // For example, a row with eight values, or one with a trailing extra comma that
                // gives ten, is rejected here and ends the whole parse.
                if (line.length != 9) {
                    logger.error("Illegal report format: " + Arrays.toString(line));
                    throw new IllegalArgumentException("Illegal report format");
                }
                // The tool name and backend host are the same for every row. The three flag
                // columns go through getBoolean. The virtual level always starts as UNMANAGED, and
                // only resolveAgentsVirtualLevel can raise it.
                entries.add(
                        new BackendDiscoveryEntry().
                                setEndpointName(line[ENDPOINT_NAME]).
                                setEndpointHost(line[ENDPOINT_HOST]).
                                setEndpointIp(line[ENDPOINT_IP]).
                                setToolName(backend.getPlugin().getDescriptor().getTool()).
                                setDeployed(isDeployed(line[IS_DEPLOYED])).
                                setBackendName(backend.getName()).
                                setBackendHost(backendHost(backend)).
                                setPolicyGroups(backendPolicyGroupsNormalizer.normalize(line[POLICY_GROUPS])).
                                setAgentVersion(line[AGENT_VERSION]).
                                setConnectedToBackend(isConnected(line[IS_CONNECTED])).
                                setAgentStatus(isAgentOk(line[AGENT_STATUS])).
                                setAgentStatusReason(line[AGENT_STATUS_REASON]).
                                setAgentVirtualLevel(BackendDiscoveryEntry.AgentVirtualLevel.UNMANAGED)
                );
            }
            readComplete = true;
        } catch (IOException ex) {
            if (!readComplete) {
                throw new UncheckedIOException("Failed to read discovery report", ex);
            }
            logger.warn("Failed to close " + CSVReader.class.getSimpleName(), ex);
        }

        // Runs only after all rows are parsed, so that IPs can be looked up in batches rather than
        // one query per row.
        resolveAgentsVirtualLevel(backend.getPlugin().getDescriptor().getTool(), entries);

        return entries;
    }

    private String backendHost(Backend backend) {
        // Server name followed by its IP collection in parentheses. The collection is rendered by
        // its own toString.
        return String.format("%s (%s)", backend.getEndpointServer().getName(), backend.getEndpointServer().getIps());
    }

    private Boolean isDeployed(String value) {
        return getBoolean(value);
    }

    private Boolean isAgentOk(String value) {
        return getBoolean(value);
    }

    private Boolean isConnected(String value) {
        return getBoolean(value);
    }

    /**
     * Gives a three-state result. Null or empty means unknown and returns null. "yes" or "true",
     * in any letter case, return true. Any other text, such as "no", "1" or "Y", returns false.
     */
    private Boolean getBoolean(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    /**
     * Works on subList views, so entries reached through discoveryMap are the same objects held in
     * the caller's list. For example, 2,500 entries give slices [0,1000), [1000,2000) and
     * [2000,2500), which means three searches.
     */
    private void resolveAgentsVirtualLevel(String toolName, List<BackendDiscoveryEntry> entries) {
        // endpoints are looked up in chunks of at most bulkSize IPs per query
        int bulkSize = 1000;
        if (!entries.isEmpty()) {
            for (int i = 0; i < entries.size(); i += bulkSize) {
                List<BackendDiscoveryEntry> bulk = entries.subList(i, Math.min(entries.size(), i + bulkSize));
                Map<String, BackendDiscoveryEntry> discoveryMap = toMapByIp(bulk);
                // A slice whose entries all have blank IPs sends no query, and those entries stay
                // UNMANAGED.
                if (!discoveryMap.isEmpty()) {
                    JsonQuery query = buildJsonQuery(toolName, discoveryMap.keySet());
                    SearchResult<EndpointServer> result = endpointServerService.search(query);
                    for (EndpointServer endpointServer : result.getResults()) {
                        setAgentVirtualLevel(discoveryMap, endpointServer);
                    }
                }
            }
        }
    }

    /**
     * Uses the first of the server's IPs that is a key in the map. If none of its IPs is an exact
     * key, it throws IllegalStateException, which aborts the whole parse.
     */
    private void setAgentVirtualLevel(Map<String, BackendDiscoveryEntry> discoveryMap, EndpointServer endpointServer) {
        BackendDiscoveryEntry discoveryEntry = null;
        for (String ip : endpointServer.getIps()) {
            discoveryEntry = discoveryMap.get(ip);
            if (discoveryEntry != null) {
                break;
            }
        }
        if (discoveryEntry == null) {
            throw new IllegalStateException(String.format("Cannot find entry by endpoint id:%s, ips:%s", endpointServer.getId(), endpointServer.getIps()));
        }
        // A version given in the report wins. A version is taken from the server's installations
        // only when the report left it empty, and it may still end up null.
        if (StringUtils.isEmpty(discoveryEntry.getAgentVersion())) {
            discoveryEntry.setAgentVersion(resolveAgentVersion(endpointServer, discoveryEntry.getToolName()));
        }
        discoveryEntry.setAgentVirtualLevel(BackendDiscoveryEntry.AgentVirtualLevel.MANAGED);
    }

    /**
     * Returns the version of the first installation whose agent name equals the tool name,
     * ignoring case. Returns null when no installation matches.
     */
    private String resolveAgentVersion(EndpointServer endpointServer, String toolName) {
        String version = null;
        for (EndpointVagent installation : endpointServer.getAgentInstallations()) {
            if (toolName.equalsIgnoreCase(installation.getAgent().getName())) {
                version = installation.getAgent().getVersion();
                break;
            }
        }
        return version;
    }

    /**
     * Blank IPs are skipped. If two entries share an IP, the later one replaces the earlier, so
     * only that later entry can be marked MANAGED.
     */
    private Map<String, BackendDiscoveryEntry> toMapByIp(List<BackendDiscoveryEntry> entries) {
        Map<String, BackendDiscoveryEntry> result = new HashMap<>();
        for (BackendDiscoveryEntry entry : entries) {
            if (StringUtils.isNotBlank(entry.getEndpointIp())) {
                result.put(entry.getEndpointIp(), entry);
            }
        }
        return result;
    }

    private JsonQuery buildJsonQuery(String toolName, Collection<String> ips) {
        String ipPredicates = buildIpPredicates(ips);
        // Resulting shape: agentName like the tool name AND (ip like a OR ip like b ...), with
        // both comparisons case-insensitive.
        String query = String.format("{\"$and\":[{\"agentName\":{\"$like_nocase\":\"%s\"}}, %s]}", escapeJsonValue(toolName), ipPredicates);
        return new JsonQuery(new Filter(query));
    }

    private String buildIpPredicates(Collection<String> ips) {
        List<String> ipPredicates = new ArrayList<>(ips.size());
        for (String ip : ips) {
            ipPredicates.add(String.format("{\"ip\":{\"$like_nocase\":\"%s\"}}", escapeJsonValue(ip)));
        }
        return "{\"$or\":[" + StringUtils.join(ipPredicates, ',') + "]}";
    }

    // keeps report values from breaking out of the JSON string literal
    private String escapeJsonValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b becomes a\"b, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
