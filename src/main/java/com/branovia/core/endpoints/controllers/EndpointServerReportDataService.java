/*
 * Builds a report of endpoint servers as a header list plus one row of string cells per server.
 * getReportData runs the server search, loads pending agent-task statuses for the found servers,
 * and hands both to buildReportForCurrentUser. That method turns the current user's enabled
 * server-table columns, in position order, into ValueGetter instances, each supplying a header
 * once and a cell per server. A report-time column always comes first. Rows are built in parallel
 * on a dedicated ForkJoinPool with one getter list shared by all threads, so getters only read
 * their constructor inputs when producing values.
 */
package com.branovia.core.endpoints.controllers;

import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.endpoints.dtos.EndpointServerReportDto;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.model.AgentPackage;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.queryengine.entities.JsonQuery;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.JoinType;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.branovia.core.localization.services.Messages.message;

@Service
public class EndpointServerReportDataService {

    private final TableConfigurationService tableConfigurationService;
    private final EndpointServerService endpointServerService;
    private final AgentTaskItemService agentTaskItemService;

    /**
     * Maps a column configuration key to a getter instance created once in the constructor and
     * reused by every report and every worker thread. Keys missing here are resolved by
     * populateHeadersAndConverters, which handles "status" and "name,version" agent keys.
     */
    private final Map<String, ValueGetter> columnValue = new HashMap<>();

    @Autowired
    public EndpointServerReportDataService(
            TableConfigurationService tableConfigurationService,
            EndpointServerService endpointServerService,
            AgentTaskItemService agentTaskItemService) {
        this.tableConfigurationService = tableConfigurationService;
        this.endpointServerService = endpointServerService;
        this.agentTaskItemService = agentTaskItemService;

        // Each registered getter holds no per-report data, which is why one instance per key can
        // live for the whole service lifetime; getters that need request data, such as GetStatus,
        // are built per report instead.
        columnValue.put("coreid", new GetServerId());
        columnValue.put("name", new GetServerName());
        columnValue.put("packageName", new GetPackages());
        columnValue.put("ip", new GetIp());
        columnValue.put("hostname", new GetHostName());
        columnValue.put("dnsname", new GetDnsName());
        columnValue.put("hostLabel", new GetHost());
        columnValue.put("vmxPath", new GetVmxPath());
        columnValue.put("awsPublicDnsName", new GetAwsPublicDnsName());
        columnValue.put("awsPublicIpAddress", new GetAwsPublicIpAddress());
        columnValue.put("awsRegion", new GetAwsRegion());
        columnValue.put("awsZone", new GetAwsZone());
        columnValue.put("awsInstanceType", new GetAwsInstanceType());
        columnValue.put("awsVirtualzation", new GetAwsVirtualzation());
        columnValue.put("awsLaunchTime", new GetAwsLaunchTime());
        columnValue.put("osFullName", new GetGuestOs());
        // This key contains a comma, but the map lookup in populateHeadersAndConverters runs
        // before the comma check, so it resolves to GetTags and is never split into an agent name
        // and version.
        columnValue.put("source,tagName", new GetTags());
        columnValue.put("property", new GetProperties());
        columnValue.put("machineType", new GetMachineType());
        columnValue.put("powerState", new GetPowerState());
        columnValue.put("toolsRunningStatus", new GetToolsRunningStatus());
        columnValue.put("toolsVersion", new GetToolsVersion());
        columnValue.put("instanceUuid", new GetInstanceUUID());
        columnValue.put("vlinkVersion", new GetVlinkVersion());
        columnValue.put("cpuCount", new GetCPU());
        columnValue.put("cpuUtilizationMedian", new GetCpuUtilization());
        columnValue.put("memory", new GetMemory());
        columnValue.put("memoryUtilizationMedian", new GetMemoryUtilization());
        columnValue.put("storage", new GetStorage());
        columnValue.put("storageUtilization", new GetStorageUtilization());
        columnValue.put("vlinkStatus", new GetServerManaged());
        columnValue.put("protocolInUse", new GetProtocolInUse());
        columnValue.put("lastStatusCollected", new GetLastStatusCollected());
        columnValue.put("initialDiscoveredTime", new GetDiscoveryTime());
        columnValue.put("discoverySource", new GetDiscoverySource());
        columnValue.put("vmware_status", new GetVmWareStatus());
        columnValue.put("agent", new GetAgents());
        columnValue.put("assignedAccount", new GetAccount());
        columnValue.put("clusterName", new GetCluster());
        columnValue.put("dataCenterName", new GetDatacenter());
    }

    /**
     * Left-fetching hardwareState keeps servers without a hardware state in the results; the
     * hardware getters then see a null state and produce empty cells through getHardwareProperty.
     * The thrown exceptions come from the parallel row build.
     */
    public Pair<List<String>, List<EndpointServerReportDto>> getReportData(JsonQuery jsonQuery) throws ExecutionException, InterruptedException {
        jsonQuery.addFetchField("hardwareState", JoinType.LEFT);
        List<EndpointServer> servers = endpointServerService.search(jsonQuery).getResults();
        // Only these three statuses are requested, and they are exactly the ones GetStatus
        // inspects: QUEUED counts as active, UNKNOWN or SCHEDULED as queued. A server with none of
        // them has no entry in the outer map.
        Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesPerEndpointServer = agentTaskItemService.getStatusesForVmGroupByStatus(servers, Arrays.asList(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.SCHEDULED));
        return buildReportForCurrentUser(servers, statusesPerEndpointServer);
    }

    private Pair<List<String>, List<EndpointServerReportDto>> buildReportForCurrentUser(List<EndpointServer> servers, Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesPerEndpointServer) throws ExecutionException, InterruptedException {
        // headers and valueGetters are parallel lists: the header at index i labels the value at
        // index i in every row, so each add to one must be paired with an add to the other.
        List<String> headers = new LinkedList<>();
        List<ValueGetter> valueGetters = new LinkedList<>();
        // The timestamp is formatted once here, so every row in a report carries the same report
        // time.
        DateGetter dateGetter = new DateGetter(new Date());
        headers.add(dateGetter.getHeader());
        valueGetters.add(dateGetter);
        // Disabled columns are dropped, and null keys are dropped because
        // populateHeadersAndConverters calls contains on the key. Sorting by position gives the
        // column order; a key that no branch recognizes yields no column and no error.
        tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE).getColumnConfigurations().stream()
                .filter(ColumnConfiguration::isEnabled)
                .filter(cc -> cc.getKey() != null)
                .sorted(Comparator.comparingInt(ColumnConfiguration::getPosition))
                .forEach(cc -> populateHeadersAndConverters(cc, headers, valueGetters, statusesPerEndpointServer));

        // Running the parallel stream inside a task submitted to this pool keeps its work on this
        // pool's threads instead of the common pool. get() blocks until every row is done and
        // wraps any exception thrown by a getter in ExecutionException.
        ForkJoinPool forkJoinPool = new ForkJoinPool();
        try {
        // Collecting with toList keeps encounter order, so rows follow the order of the search
        // results even though they are computed in parallel.
        return Pair.of(headers,
                forkJoinPool.submit(() ->
                        servers.parallelStream()
                                .map(ep -> buildReportDto(ep, valueGetters))
                                .collect(Collectors.toList())
                ).get()
        );
        } finally {
            // Shutting down in finally releases the pool's threads whether the row build succeeds
            // or throws.
            forkJoinPool.shutdown();
        }
    }

    /**
     * Produces one cell per getter in list order, so each row has exactly as many values as there
     * are headers.
     */
    private EndpointServerReportDto buildReportDto(EndpointServer endpointServer, List<ValueGetter> valueGetters) {
        return new EndpointServerReportDto()
                .setValues(valueGetters.stream().map(vc -> vc.getValue(endpointServer)).collect(Collectors.toList()));
    }

    /**
     * Resolves a column key in three steps: a registered getter, then the literal "status", then a
     * comma-separated agent key. For an agent key such as "my agent,2" it adds two adjacent
     * columns, the agent's package name headed "My Agent 2" and its service status. A key with
     * three or more comma parts adds nothing.
     */
    private void populateHeadersAndConverters(ColumnConfiguration cc, List<String> headers, List<ValueGetter> valueGetters, Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesPerEndpointServer) {
        String key = cc.getKey();
        ValueGetter valueGetter = columnValue.get(key);
        if (valueGetter != null) {
            headers.add(valueGetter.getHeader());
            valueGetters.add(valueGetter);
        } else if ("status".equals(key)) {
            // GetStatus needs this report's status map, so it is created per report rather than
            // registered in columnValue.
            valueGetter = new GetStatus(statusesPerEndpointServer);
            headers.add(valueGetter.getHeader());
            valueGetters.add(valueGetter);
        } else if (key.contains(",")) {
            String[] agentNameVer = key.split(",");
            // String.split drops trailing empty strings, so a key like "a," gives one element and
            // is skipped, while "a,b,c" gives three and is skipped as well.
            if (agentNameVer.length == 2) {
                AgentGetter agentGetter = new AgentGetter(agentNameVer[0], agentNameVer[1]);
                headers.add(agentGetter.getHeader());
                valueGetters.add(agentGetter);

                // The status column is added right after the package column for the same agent,
                // keeping the pair side by side in the output.
                AgentStatusGetter agentStatusGetter = new AgentStatusGetter(agentNameVer[0], agentNameVer[1]);
                headers.add(agentStatusGetter.getHeader());
                valueGetters.add(agentStatusGetter);

            }
        }
    }

    /**
     * Used by most getters so a missing property renders as an empty cell instead of a null.
     */
    private static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * statuses is null when the server had no UNKNOWN, QUEUED or SCHEDULED items; the presence of
     * a QUEUED key alone marks installations as active.
     */
    private static boolean hasActiveInstallations(Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> statuses) {
        return statuses != null && statuses.containsKey(AgentTaskItemStatus.QUEUED);
    }

    /**
     * Checked only after hasActiveInstallations returns false in GetStatus, so a server holding
     * both QUEUED and SCHEDULED items is reported as active, not queued.
     */
    private static boolean hasQueuedInstallations(Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> statuses) {
        return statuses != null && (statuses.containsKey(AgentTaskItemStatus.UNKNOWN) || statuses.containsKey(AgentTaskItemStatus.SCHEDULED));
    }




    /**
     * Returns a new, possibly empty list, never null. Only servers of type VM are evaluated, and
     * for them at most one cause is added, derived from the server status by
     * getVmStatusUnmanagedCause.
     */
    private static List<UnmanageCause> getUnmanagedCauses(EndpointServer endpointServer) {

        List<UnmanageCause> causes = new LinkedList<>();

        if (MachineType.VM.equals(endpointServer.getType())) {
            UnmanageCause vmStatusUnmanagedCause = getVmStatusUnmanagedCause(endpointServer);
            if (vmStatusUnmanagedCause != null) {
                causes.add(vmStatusUnmanagedCause);
            }
        }
        return causes;
    }

    private static String formatDate(Date date) {
        // A formatter is created per call because SimpleDateFormat is not thread-safe and this
        // runs from the parallel row build. It formats with the JVM's default locale and time
        // zone, for example "2021 Mar 05 14:07:09" style output.
        SimpleDateFormat df = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
        return df.format(date);
    }

    /**
     * Takes kilobytes, converts to bytes, and picks the largest 1024-based unit not exceeding the
     * value. Trace for kb = 2048: bytes = 2,097,152, log(bytes)/log(1024) = 2 so exp = 2, prefix
     * "Mi", 2,097,152 / 1,048,576 = 2.00, giving "2.00 MiB". For kb = 1 the result is "1.00 KiB";
     * any positive input gives at least 1024 bytes, so the " B" branch is reached only for zero or
     * negative input, with kb = 0 giving "0 B". Null input returns null. The decimal separator
     * follows the default locale.
     */
    private static String humanReadableByteCount(Long kb) {
        if (kb == null) return null;
        int unit = 1024;
        long bytes = kb * unit;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "i";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Null-safe accessor: a server without a hardware state, possible because of the left fetch,
     * yields null instead of invoking the getter.
     */
    private static <T> T getHardwareProperty(HardwareState hs, Function<HardwareState, T> getter) {
        if (hs == null) return null;
        return getter.apply(hs);
    }


    /**
     * Contract for one report column: getHeader gives the column title and getValue gives the cell
     * for one server. Instances are called concurrently from the parallel row build.
     */
    private interface ValueGetter {
        String getHeader();

        String getValue(EndpointServer endpointServer);
    }

    /**
     * Marker with no methods, implemented alongside ValueGetter by the getters that read values
     * from HardwareState.
     */
    private interface HardWareStateGetter {
    }

    /**
     * Cell holds the full package name of the matching agent installation, or empty when the
     * server has no installation with this exact name and version or the installation has no
     * package. WordUtils.capitalize uppercases the first letter of each whitespace-separated word
     * in the header, so name "my agent" with version "2" becomes "My Agent 2".
     */
    static class AgentGetter implements ValueGetter {
        String name;
        String version;

        public AgentGetter(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String getHeader() {
            return WordUtils.capitalize(name) + " " + version;
        }

        @Override
        public String getValue(EndpointServer endpointServer) {
            Optional<EndpointVagent> agent = findByNameAndVersion(endpointServer, name, version);
            if (agent.isPresent()) {
                AgentPackage agentPackage = agent.get().getAgentPackage();
                if (agentPackage != null) {
                    return agentPackage.getFullName();
                }
            }
            return "";
        }

    }

    /**
     * Paired with AgentGetter for the same name and version. Every instance shares the same
     * "serviceStatus" header text, so the column is identified by its position right after the
     * package column. The cell is the status enum's toString, or empty when the agent is absent.
     */
    static class AgentStatusGetter implements ValueGetter {
        String name;
        String version;

        public AgentStatusGetter(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String getHeader() {
            return StaticMessages.get("serviceStatus");
        }

        @Override
        public String getValue(EndpointServer endpointServer) {
            Optional<EndpointVagent> agent = findByNameAndVersion(endpointServer, name, version);
            if (agent.isPresent()) {
                return agent.get().getStatus().toString();
            }
            return "";
        }
    }

    static class DateGetter implements ValueGetter {
        String dateString;

        public DateGetter(Date date) {
            // Formatting happens once at construction, so getValue returns the same string for
            // every server in the report.
            dateString = formatDate(date);
        }

        @Override
        public String getHeader() {
            return StaticMessages.get("reportTime");
        }

        @Override
        public String getValue(EndpointServer endpointServer) {
            return dateString;
        }
    }

    /**
     * Header and status texts from a properties resource on the classpath, loaded in the static
     * initializer on first use of the class. An IOException is rethrown unchecked, which aborts
     * class initialization, so every later use of StaticMessages fails as well.
     */
    static class StaticMessages {

        private static final String PROPERTIES_FILE = "/epReportMessages.properties";
        private static Properties properties = new Properties();
        static {
            try {
                properties.load(StaticMessages.class.getResourceAsStream(PROPERTIES_FILE));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public static String get(String key) {
            // Returns null for a key the resource does not define, and that null then becomes a
            // header or cell as-is.
            return (String)properties.get(key);
        }
    }

    /**
     * Matches name and version exactly and case-sensitively, and returns the first matching
     * installation in the collection's iteration order; later duplicates are ignored.
     */
    private static Optional<EndpointVagent> findByNameAndVersion(EndpointServer endpointServer, String name, String version) {
        return endpointServer.getAgentInstallations().stream().filter(endpointVagent -> {
            Agent agnt = endpointVagent.getAgent();
            return agnt.getName().equals(name) && agnt.getVersion().equals(version);
        }).findFirst();
    }


    /**
     * Reduces a server to one status message using a fixed priority: active installations, queued
     * installations, powered off or suspended, unmanaged cause, server status, and finally the
     * "untested" text. For example, a powered-off server with queued items reports the queued
     * message, because the installation checks run first.
     */
    static class GetStatus implements ValueGetter {
        private final Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesPerEndpointServer;

        public GetStatus(Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesPerEndpointServer) {
            this.statusesPerEndpointServer = statusesPerEndpointServer;
        }

        @Override
        public String getHeader() {
            return message("filters.status.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // A server id absent from the map yields null, which both helper checks treat as no
            // installations.
            Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> statusesForEndpoint = statusesPerEndpointServer.get(vm.getId());
            if (hasActiveInstallations(statusesForEndpoint)) {
                return StaticMessages.get("controllersHasActiveInstallations");
            } else if (hasQueuedInstallations(statusesForEndpoint)) {
                return StaticMessages.get("controllersHasQueuedInstallations");
            }
            EndpointServerPowerState powerState = vm.getPowerState();
            // Only OFF and SUSPENDED return here; a null, ON or any other power state falls
            // through to the later checks.
            if (powerState != null && powerState != EndpointServerPowerState.ON) {
                switch (powerState) {
                    case OFF:
                        return StaticMessages.get("controllersPoweredOff");
                    case SUSPENDED:
                        return StaticMessages.get("controllersPowerStateSuspended");
                }
            }
            // For VM servers, status INVALID_CREDENTIALS already returns here through the
            // NO_VALID_CREDENTIALS cause, so the INVALID_CREDENTIALS case below is reached only by
            // non-VM servers; both paths produce the same message.
            List<UnmanageCause> causes = getUnmanagedCauses(vm);
            if (causes != null && !causes.isEmpty()) {
                if (causes.contains(UnmanageCause.NO_VALID_CREDENTIALS)) {
                    return StaticMessages.get("controllersInvalidCredentials");
                } else if (causes.contains(UnmanageCause.BLOCKED_BY_QUESTION)) {
                    return StaticMessages.get("controllersBlockedByQuestion");
                }
            }
            if (vm.getStatus() != null) {
                switch (vm.getStatus()) {
                    case UNACCESSIBLE:
                        return StaticMessages.get("controllersNotAvailable");
                    case OK:
                        // The connection texts apply only when the link is installed and its state
                        // is known; any other combination, or a state outside these three, reports
                        // the server as available.
                        if (vm.getVlinkStatus() == VLinkStatus.INSTALLED && vm.getVlinkState() != null) {
                            switch (vm.getVlinkState()) {
                                case CONNECTED:
                                    return StaticMessages.get("controllersConnected");
                                case NOT_CONNECTED:
                                    return StaticMessages.get("controllersDisconnected");
                                case CONNECTOR_DOWN:
                                    return StaticMessages.get("controllersConnectorDown");
                            }
                        }
                        return StaticMessages.get("controllersAvailable");
                    case INVALID_CREDENTIALS:
                        return StaticMessages.get("controllersInvalidCredentials");
                }
            }
            // Reached when the status is null or is none of the three handled values.
            return StaticMessages.get("controllersUntested");
        }

    }

    /**
     * Converts a server status into an unmanaged cause; only INVALID_CREDENTIALS and
     * BLOCKED_BY_QUESTION map to a cause, and every other status, including null, returns null.
     */
    private static UnmanageCause getVmStatusUnmanagedCause(EndpointServer vm) {
        if (EndpointServerStatus.INVALID_CREDENTIALS.equals(vm.getStatus())) {
            return UnmanageCause.NO_VALID_CREDENTIALS;
        }
        if (EndpointServerStatus.BLOCKED_BY_QUESTION.equals(vm.getStatus())) {
            return UnmanageCause.BLOCKED_BY_QUESTION;
        }
        return null;
    }

    /**
     * Fills the cell only for servers that are powered on and have at least one unmanaged cause,
     * and returns the message of the first cause with a matching case. A cause with no case, such
     * as NO_VALID_CREDENTIALS, lets the loop continue and the cell ends up empty.
     */
    static class GetVmWareStatus implements ValueGetter {

        @Override
        public String getHeader() {
            return StaticMessages.get("vmWareStatus");
        }

        @Override
        public String getValue(EndpointServer vm) {
            List<UnmanageCause> unmanagedCauses = EndpointServerReportDataService.getUnmanagedCauses(vm);
            if (!unmanagedCauses.isEmpty() && EndpointServerPowerState.ON.equals(vm.getPowerState())) {
                for (UnmanageCause e : unmanagedCauses) {

                    switch (e) {
                        case TOOLS_NOT_RUNNING:
                            return StaticMessages.get("controllersToolsMustBeRunning");
                        case OLD_TOOLS_VERSION:
                            return StaticMessages.get("controllersLowToolsVersion");
                        case BLOCKED_BY_QUESTION:
                            return StaticMessages.get("controllersBlockedByQuestion");
                    }
                }
            }
            return "";
        }
    }

    /**
     * Empty when no status has been collected; otherwise formatted like every other date in the
     * report.
     */
    static class GetLastStatusCollected implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.last-status-collected.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            if(vm.getLastStatusCollected()!=null) {
                return formatDate(vm.getLastStatusCollected());
            }
            return "";
        }
    }

    /**
     * Formatted with the shared formatDate pattern, or empty when the discovery time is null.
     */
    static class GetDiscoveryTime implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.discovery-time.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            Date initialDiscoveredTime = vm.getInitialDiscoveredTime();
            if (initialDiscoveredTime != null) {
                return formatDate(initialDiscoveredTime);
            }
            return "";
        }
    }

    static class GetDiscoverySource implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.discovery-source.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Only the source name may be null; the machine id itself is dereferenced without a
            // check, so it must be present on every server.
            return nullToEmpty(vm.getMachineId().getDiscoverySourceName());
        }
    }

    /**
     * Removes every occurrence of the connector label text from the version string. If the label
     * were "C " and the version "C 1.4", the cell would read "1.4"; a version without the label is
     * shown unchanged, and null becomes empty.
     */
    static class GetVlinkVersion implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.branovia-version.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String version = StaticMessages.get("controllersConnector");
            String vlinkVersion = vm.getVlinkVersion();
            if (vlinkVersion != null && vlinkVersion.contains(version)) {
                vlinkVersion = vlinkVersion.replace(version, "");
            }
            return nullToEmpty(vlinkVersion);
        }
    }

    /**
     * Plain core count without units, or empty when the hardware state or the count is missing.
     */
    static class GetCPU implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.cpu-cores.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            Long cpu = getHardwareProperty(vm.getHardwareState(), HardwareState::getCpuCount);
            return cpu == null ? "" : cpu.toString();
        }
    }

    /**
     * Appends " %" to the median percentage, so 37 renders as "37 %"; missing values give an empty
     * cell.
     */
    static class GetCpuUtilization implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.cpu-percent.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            Long cpu = getHardwareProperty(vm.getHardwareState(),
                    HardwareState::getCpuUtilizationMedianPercentage);
            return cpu == null ? "" : cpu + " %";
        }
    }

    /**
     * The stored total is in kilobytes and is rendered through humanReadableByteCount, so
     * 8,388,608 KB shows as "8.00 GiB".
     */
    static class GetMemory implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.memory.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String memory = humanReadableByteCount(
                    getHardwareProperty(vm.getHardwareState(), HardwareState::getMemTotalKB));
            return memory == null ? "" : memory;
        }
    }

    /**
     * Same kilobyte conversion as GetMemory, applied to the median memory in use.
     */
    static class GetMemoryUtilization implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.memory-in-use.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String memoryUtilizationMedian = humanReadableByteCount(
                    getHardwareProperty(vm.getHardwareState(), HardwareState::getMemUtilizationMedianKB));
            return memoryUtilizationMedian == null ? "" : memoryUtilizationMedian;
        }
    }

    /**
     * Disk space in kilobytes rendered with the same 1024-based units as the memory columns.
     */
    static class GetStorage implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.disc-space.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String storage = humanReadableByteCount(
                    getHardwareProperty(vm.getHardwareState(), HardwareState::getDiskSpaceKB));
            return storage == null ? "" : storage;
        }
    }

    /**
     * Used disk space in kilobytes, converted the same way; null anywhere in the chain gives an
     * empty cell.
     */
    static class GetStorageUtilization implements ValueGetter, HardWareStateGetter {

        @Override
        public String getHeader() {
            return message("filters.disc-space-in-use.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String storageUtilization = humanReadableByteCount(
                    getHardwareProperty(vm.getHardwareState(), HardwareState::getDiskUtilizationKB));
            return storageUtilization == null ? "" : storageUtilization;
        }
    }

    /**
     * Returns fixed English words rather than localized texts: null gives "Unknown", INSTALLED
     * "Yes", NOT_INSTALLED "No", and any other value an empty cell.
     */
    static class GetServerManaged implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.managed.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            VLinkStatus vlinkStatus = vm.getVlinkStatus();
            if (vlinkStatus == null) {
                return "Unknown";
            }
            switch (vlinkStatus) {
                case INSTALLED:
                    return "Yes";
                case NOT_INSTALLED:
                    return "No";
            }
            return "";
        }
    }

    /**
     * Public so the protocol display names can be reused by other code through the static helper.
     */
    public static class GetProtocolInUse implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.protocol-in-use.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            String protocol = vm.getProtocolInUse();
            // StringUtils.isEmpty covers both null and "", so the helper below is only called with
            // a non-null string.
            if (!StringUtils.isEmpty(protocol)) {
                return getPrettyNameOfProtocolInUse(protocol);
            }
            return "";
        }

        /**
         * Trims and uppercases before matching, so " ssh " maps to "Network (SSH)"; an
         * unrecognized value gives "Unknown". The argument must be non-null because trim is called
         * on it directly, and uppercasing uses the default locale.
         */
        public static String getPrettyNameOfProtocolInUse(String protocol) {
            switch (protocol.trim().toUpperCase()) {
                case "WEB":
                    return "Network (WEB)";
                case "SSH":
                    return "Network (SSH)";
                case "CIFS":
                    return "Network (SMB)";
                case "VSPHERE":
                    return "VMware";
                case "WINRM_SMB":
                    return "Network (SMB2/WinRM)";
                case "SMB2":
                    return "Network (SMB2)";
                default:
                    return "Unknown";
            }
        }
    }

    static class GetInstanceUUID implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.instance-uuid.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // As with the discovery source, the machine id is dereferenced directly and only the
            // UUID may be null.
            return nullToEmpty(vm.getMachineId().getUuid());
        }
    }

    static class GetToolsVersion implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.tools-version.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Returns the raw version text as stored; null becomes an empty cell.
            if (null == vm.getToolsVersion()) {
                return "";
            }
            return vm.getToolsVersion();
        }
    }

    static class GetToolsRunningStatus implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.tools-status.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            if (null == vm.getToolsRunningStatus()) {
                return "";
            }
            // Only RUNNING and NOT_RUNNING have localized texts; any other constant is shown by
            // its enum name.
            switch (vm.getToolsRunningStatus()) {
                case RUNNING:
                    return StaticMessages.get("controllersToolRunStatus");
                case NOT_RUNNING:
                    return StaticMessages.get("controllersToolNotRunStatus");
                default:
                    return vm.getToolsRunningStatus().toString();
            }
        }
    }


    static class GetPowerState implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.power.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            EndpointServerPowerState powerState = vm.getPowerState();
            if (null == powerState) {
                return "";
            }
            // Each of the four known states has its own localized text; the default covers any
            // other constant by its enum name.
            switch (powerState) {
                case OFF:
                    return StaticMessages.get("controllersPowerStateOff");
                case SUSPENDED:
                    return StaticMessages.get("controllersPowerStateSuspended");
                case UNKNOWN:
                    return StaticMessages.get("controllersPowerStateUnknown");
                case ON:
                    return StaticMessages.get("controllersPowerStateOn");
                default:
                    return powerState.toString();
            }
        }
    }

    static class GetMachineType implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.type.name");
        }
        @Override
        public String getValue(EndpointServer vm) {
            MachineType type = vm.getType();
            if (null == type) {
                return "";
            }
            // The four known machine types map to localized texts; any other type falls back to
            // its enum name.
            switch (type) {
                case VM:
                    return StaticMessages.get("controllersAgentTypeVM");
                case STANDALONE:
                    return StaticMessages.get("controllersAgentTypeStandalone");
                case AWS:
                    return StaticMessages.get("controllersAgentTypeAWS");
                case AZURE:
                    return StaticMessages.get("controllersAgentTypeAzure");
                default:
                    return type.toString();
            }
        }
    }

    static class GetTags implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.tags.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            Set<Tag> tags = vm.getTags();
            if (tags != null) {
                // Tag names joined with a bare comma, in the set's iteration order, so the order
                // can differ between runs.
                return tags.stream().map(Tag::getName).collect(Collectors.joining(","));
            }
            return "";
        }
    }

    static class GetProperties implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.property.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // The value is passed through without nullToEmpty, so a null properties value becomes
            // a null cell.
            return vm.getProperties();
        }
    }

    static class GetGuestOs implements ValueGetter {

        @Override
        public String getHeader() {
            // Header comes from the properties resource rather than from message, like the
            // report-time and server-name headers.
            return StaticMessages.get("guestOsName");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getGuestOSFullName());
        }
    }

    static class GetAwsPublicDnsName implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-public-dns-name.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // The AWS getters that follow all render a plain string attribute and turn null into
            // an empty cell.
            return nullToEmpty(vm.getAwsPublicDnsName());
        }
    }

    static class GetAwsPublicIpAddress implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-public-ip-address.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getAwsPublicIpAddress());
        }
    }

    static class GetAwsRegion implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-region.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getAwsRegion());
        }
    }

    static class GetAwsZone implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-zone.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getAwsZone());
        }
    }

    static class GetAwsInstanceType implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-instance-type.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getAwsInstanceType());
        }
    }

    static class GetAwsVirtualzation implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-virtualization.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getAwsVirtualzation());
        }
    }

    static class GetAwsLaunchTime implements ValueGetter {

        @Override
        public String getHeader() {
            return message("filters.aws-instance-launch-time.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Uses the same formatDate pattern as the other date columns; null gives an empty
            // cell.
            if (vm.getAwsLaunchTime() != null) {
                return formatDate(vm.getAwsLaunchTime());
            }
            return "";
        }
    }

    static class GetVmxPath implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.vmx-path.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Plain string attribute; null renders as an empty cell.
            return nullToEmpty(vm.getVmxPath());
        }
    }

    static class GetHost implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.vhost.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Shows the host label as stored, empty when null.
            return nullToEmpty(vm.getHostLabel());
        }
    }

    static class GetHostName implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.hostname.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getHostName());
        }
    }

    static class GetDnsName implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.dns-name.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getDnsName());
        }
    }

    static class GetIp implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.ip.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // String.join never returns null, so an empty list gives an empty cell; the list
            // itself must be non-null, because join would throw on null.
            return nullToEmpty(String.join(",", vm.getIps()));
        }
    }

    static class GetPackages implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.package-name.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Each package name is followed by two spaces, including the last one, so packages
            // "p1" and "p2" render as "p1  p2  "; installations without a package are skipped.
            StringBuilder res = new StringBuilder();
            for (EndpointVagent agent : vm.getAgentInstallations()) {
                AgentPackage agentPackage = agent.getAgentPackage();
                if (agentPackage != null) {
                    res.append(agentPackage.getFullName()).append("  ");
                }
            }
            return res.toString();
        }
    }

    static class GetServerName implements ValueGetter {
        @Override
        public String getHeader() {
            // Header text is read from the properties resource, not from message.
            return StaticMessages.get("endpointName");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getName());
        }
    }

    static class GetServerId implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.core-server-id.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // The machine id must be present; only the core server id inside it may be null.
            return nullToEmpty(vm.getMachineId().getCoreServerId());
        }
    }

    static class GetAccount implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.assigned-account.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // A server without credentials gives an empty cell, and credentials with a null user
            // name give an empty cell too.
            if (vm.getCredentials() != null) {
                return nullToEmpty(vm.getCredentials().getUserName());
            }
            return "";
        }
    }

    static class GetCluster implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.cluster.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getClusterName());
        }
    }

    static class GetDatacenter implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.datacenter.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            return nullToEmpty(vm.getDataCenterName());
        }
    }

    static class GetAgents implements ValueGetter {
        @Override
        public String getHeader() {
            return message("filters.agents.name");
        }

        @Override
        public String getValue(EndpointServer vm) {
            // Lists every installation's name and version, adding "(Stopped)" when its status is
            // STOPPED, each entry followed by two spaces. The status and agent of every
            // installation must be non-null, since both are dereferenced directly.
            StringBuilder res = new StringBuilder();
            for (EndpointVagent agent : vm.getAgentInstallations()) {
                String status = agent.getStatus().equals(EndpointVagentStatus.STOPPED) ? "(Stopped)" : "";

                res.append(agent.getAgent().getNameAndVersion()).append(status).append("  ");
            }
            return res.toString();
        }
    }

}
