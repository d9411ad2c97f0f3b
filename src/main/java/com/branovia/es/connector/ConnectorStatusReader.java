/*
 * Turns a status report from an endpoint's vlink (a VlinkStatus wrapping a protocol Status
 * message) into field values on an existing EndpointServer model, which is changed in place and
 * returned. toEndpointServer is the entry point and drives the other helpers: it copies identity
 * and version data, then builds native agents from the discovery section. It then appends the
 * vlink's own agent, the virtual agents and the package-only agents, and fills in OS, AWS and
 * hardware details. Virtual and native agents share one per-agent path: package id to Agent,
 * health-check results to an operational status, and vlink state to a model status. All methods
 * are static, and the only state they change is on the endpoint passed in and the objects attached
 * to it.
 */
package com.branovia.es.connector;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.install.Installer;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.ObservedAgentProperty;
import com.branovia.model.Partition;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.packaging.Packaging;
import com.branovia.packaging.VariableType;
import com.branovia.service.VLinkExitResultExitCodeConverter;
import com.branovia.vlink.VlinkProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.codec.Hex;

/**
 * Has no instance fields. Every member is static, so the class works as a set of conversion
 * functions.
 */
public class ConnectorStatusReader {

    static final Logger logger = LoggerFactory.getLogger(ConnectorStatusReader.class);

    /**
     * Matches everything up to and including the first underscore, so replaceFirst turns
     * "loader_2.1" into "2.1". A value with no underscore is left unchanged.
     */
    private static final Pattern VLINK_LOADER_VERSION_CLEANUP_PATTERN = Pattern.compile("^[^_]+_");

    /**
     * Cap, in characters, on the joined health-check output that is kept as an agent status
     * message.
     */
    private static final int MAX_MESSAGE_LENGTH = 50000;
    /**
     * 20 × 365 days in milliseconds. guessMachineStartTime uses it as the tolerance for deciding
     * whether a start time is already in Unix milliseconds.
     */
    private static final long ABOUT_TWENTY_YEARS_MS = 630720000000L;
    /**
     * Offset between the 1601 and 1970 epochs in milliseconds. It is subtracted when a start time
     * looks like it counts from 1601.
     */
    private static final long WINDOWS_TO_UNIX_EPOCH_DIFF_MS = 11644473600000L;

    /**
     * Changes and returns the same endpoint. lastStatusNumCollected is stored as given, while
     * lastStatusCollected is stamped with the server's current time. The loader version must be
     * non-null, because the matcher is applied to it directly.
     */
    public static EndpointServer toEndpointServer(EndpointServer endpoint, VlinkStatus status, String coreServerId, Date lastStatusNumCollected) {
        endpoint.setCoreServerId(coreServerId);

        endpoint.setLastStatusCollected(new Date());
        endpoint.setLastStatusNum(status.getSeqNumber());
        endpoint.setLastStatusNumCollected(lastStatusNumCollected);

        endpoint.setVlinkVersion(status.getVlinkVersion());
        endpoint.setVlinkLoaderVersion(VLINK_LOADER_VERSION_CLEANUP_PATTERN.matcher(status.getVlinkLoaderVersion()).replaceFirst(""));
        endpoint.setCoreServerUrl(status.getCoreServerUrl());

        VlinkProtocol.Status statusProto = status.getStatusProto();
        endpoint.setChannelDir(statusProto.getChannelDirPath());

        endpoint.setEventLogIndex(status.getLastIndex());
        endpoint.setMacAddress(status.getMacAddress());

        // With a discovery section, each reported agent is appended as a native agent. Native
        // entries are cleared only in the else branch, not here.
        if (statusProto.hasDiscovery()) {
            VlinkProtocol.Discovery discovery = statusProto.getDiscovery();

            endpoint.setDiscoveryFileVersion(discovery.getContentVersion());
            List<VlinkProtocol.AgentStatus> agentStatusList = discovery.getAgentsStatus().getAgentStatusList();

            // An absent run time becomes 0. updateNativeAgents turns 0 into a null lastDiscovered
            // date rather than a 1970 date.
            long nativeAgentLastDiscoveryRunMs = discovery.hasLastDiscoveryRunMs() ? discovery.getLastDiscoveryRunMs() : 0;
            for (VlinkProtocol.AgentStatus agentStatus : agentStatusList) {
                updateNativeAgents(endpoint, nativeAgentLastDiscoveryRunMs, agentStatus);
            }
        } else {
            // No Observed parameters have been discovered by the vlink so at this point in time
            // it's safe to say that there are no native agents installed.
            endpoint.setDiscoveryFileVersion(null);
            endpoint.getNativeAgentInstallations().clear();
        }

        // Detached agent
        EndpointVagent detachedConnectorEndpointVagent = toDetachedBranoviaEndpointVagent(status);
        // The vlink itself is added on every call as an installation in RUNNING state, built from
        // its loader configuration and config id.
        addOrUpdateDetachedVagent(endpoint, detachedConnectorEndpointVagent);

        // Agents in a removed state are skipped inside updateVirtualAgents, so only live ones
        // reach toEndpointVagentStatus, which throws for removed states.
        for (VlinkProtocol.AgentStatus vLinkAgentStatus : status.getAgentsStatus().getAgentStatusList()) {
            updateVirtualAgents(endpoint, vLinkAgentStatus);
        }

        // Adds packages that are present on the endpoint but have no agent status, as AS_PACKAGE
        // entries.
        createAsPackageAgents(status)
                .forEach(endpointVagent -> addOrUpdateDetachedVagent(endpoint, endpointVagent));

        // These four states are set on every call, whatever the report contains.
        endpoint.setStatus(EndpointServerStatus.OK);
        endpoint.setPowerState(EndpointServerPowerState.ON);
        endpoint.setVlinkState(VLinkState.CONNECTED);
        endpoint.setVlinkStatus(VLinkStatus.INSTALLED);

        updateAwsInfo(endpoint, status);

        // Host name and OS fields come from the currently installed loader configuration;
        // getOsFrom reads the same configuration again from statusProto.
        Installer.VlinkLoaderConf currentVlink = statusProto.getInstallStatus().getCurrentVlink();

        endpoint.setHostName(currentVlink.getHostDns());

        String guestOS = getOsFrom(statusProto);
        endpoint.setGuestOSFullName(guestOS);


        // The normalizer is looked up from the shared bean container on each call, so that
        // container must be available before this method runs.
        OsPropertiesNormalizer osPropertiesNormalizer = SpringBeanContainer.getInstance().getOsPropertiesNormalizer();
        endpoint.setOsArchitecture(osPropertiesNormalizer.normalizeArchitecture(currentVlink.getOsArch()));
        // Family and name are both derived from the same osver string.
        endpoint.setOsFamily(osPropertiesNormalizer.normalizeFamily(currentVlink.getOsver()));
        endpoint.setOsName(osPropertiesNormalizer.normalizeName(currentVlink.getOsver()));

        Packaging.PackageMeta packageMeta = status.getBranoviaPackage();
        // Flags are applied only when package metadata is present; otherwise the endpoint keeps
        // whatever flags it already had.
        if (packageMeta != null) {
            endpoint.setVlinkFlagsFromList(status.getBranoviaPackage().getFlagsList());
        }


        if(statusProto.hasMachineState()) {


            // Created on first use and then reused. Any section missing from this report, for
            // example memory info, keeps the values an earlier report stored.
            HardwareState hardwareState = endpoint.getHardwareState();
            if(hardwareState == null){
                hardwareState = new HardwareState();
                endpoint.setHardwareState(hardwareState);
            }
            VlinkProtocol.MachineState machineState = statusProto.getMachineState();
            if(machineState.hasCpuInfo()){
                hardwareState.setCpuCount((long) machineState.getCpuInfo().getCpuNumber());
                // Median of the utilization samples, cut to a whole number; an empty sample list
                // gives 0 (see calcMedian).
                long cpuMedian = calcMedian(machineState.getCpuInfo().getCpuUtilization());
                hardwareState.setCpuUtilizationMedianPercentage(cpuMedian);
            }
            if(machineState.hasMemoryInfo()){
                hardwareState.setMemTotalKB(machineState.getMemoryInfo().getMemoryAmount());
                long memoryMedian = calcMedian(machineState.getMemoryInfo().getMemoryUtilized());
                hardwareState.setMemUtilizationMedianKB(memoryMedian);
            }
            if(machineState.hasStorageInfo()){
                if(machineState.getStorageInfo().hasDiskAllocatedMb()){
                    // Prefers the MB field, scaled to KB, so 20 MB becomes 20480 KB. Without that
                    // field the older value is stored as it is.
                    long size = machineState.getStorageInfo().getDiskAllocatedMb() * 1024L;
                    hardwareState.setDiskSpaceKB(size);
                } else {
                    hardwareState.setDiskSpaceKB(machineState.getStorageInfo().getDiskAllocated());
                }
                if(machineState.getStorageInfo().hasDiskUtilizedMb()){
                    long size = machineState.getStorageInfo().getDiskUtilizedMb() * 1024L;
                    hardwareState.setDiskUtilizationKB(size);
                } else {
                    hardwareState.setDiskUtilizationKB(machineState.getStorageInfo().getDiskUtilized());
                }

                List<VlinkProtocol.DiskPartition> partitionsList = statusProto.getMachineState().getStorageInfo().getPartitionsList();
                // Each valid partition is appended through addPartition. Partitions already on the
                // hardware state are not removed here.
                for (VlinkProtocol.DiskPartition diskPartition : partitionsList) {
                    long partitionAllocatedKB;
                    if(diskPartition.hasAllocatedMb()){
                        partitionAllocatedKB = diskPartition.getAllocatedMb() * 1024L;
                    } else {
                        partitionAllocatedKB = diskPartition.getAllocated();
                    }

                    long partitionUtilizedKB;
                    if(diskPartition.hasUtilizedMb()){
                        partitionUtilizedKB = diskPartition.getUtilizedMb() * 1024L;
                    } else {
                        partitionUtilizedKB = diskPartition.getUtilized();
                    }

                    // This guard prevents division by zero. A partition with zero allocated space
                    // is logged and left out.
                    if (partitionAllocatedKB != 0L) {
                        // Integer percentage, rounded down: 512000 KB used of 2048000 KB gives
                        // 51200000 / 2048000 = 25.
                        long partitionPercentage = partitionUtilizedKB * 100 / partitionAllocatedKB;
                        Partition partition = new Partition()
                                .setName(diskPartition.getName())
                                .setAllocated(partitionAllocatedKB)
                                .setUtilized(partitionUtilizedKB)
                                .setPercentage(partitionPercentage);
                        hardwareState.addPartition(partition);
                    } else {
                        logger.error("Endpoint reported a partition with zero allocated amount. Name: {}, allocated: {}, utilized: {}", diskPartition.getName(), partitionAllocatedKB, partitionUtilizedKB);
                    }
                }
            }

            if(machineState.hasMachineStartTimeEpoch()) {
                // The start time is normalized to Unix milliseconds, whereas the report time below
                // is stored exactly as received.
                hardwareState.setMachineStartTime(guessMachineStartTime(machineState.getMachineStartTimeEpoch()));
            }
            if(machineState.hasReportTimeEpoch()) {
                hardwareState.setReportedTime(machineState.getReportTimeEpoch());
            }

        }

        return endpoint;
    }

    // make machine start time be in Unix time (msec since 0)
    private static long guessMachineStartTime(long machineStartTimeEpoch) {
        // Compares the value with now. Within twenty years it is taken as Unix milliseconds. More
        // than twenty years ahead it is treated as counting from 1601 and shifted. More than
        // twenty years behind it is treated as seconds, so 1500000000 becomes 1500000000000.
        long timeNow = new Date().getTime();

        // It should be somewhere in between unix start time and the time when item is posted to the server (which might be about now)
        if ( Math.abs(timeNow - machineStartTimeEpoch) < ABOUT_TWENTY_YEARS_MS )
            return machineStartTimeEpoch;
        // maybe agent is running on Windows (assume now might be about now)
        if (machineStartTimeEpoch > (timeNow + ABOUT_TWENTY_YEARS_MS))
            return machineStartTimeEpoch - WINDOWS_TO_UNIX_EPOCH_DIFF_MS;

        // maybe its in sec unix time? (1sec unit)
        if ( machineStartTimeEpoch < (timeNow - ABOUT_TWENTY_YEARS_MS))
            return machineStartTimeEpoch*1000;

        // Reached only when the value sits exactly twenty years from now; it is then returned
        // unchanged.
        return machineStartTimeEpoch;
    }

    /**
     * For an agent in a removed state no entry is added at all, so nothing is recorded for it on
     * the endpoint.
     */
    private static void updateVirtualAgents(EndpointServer endpoint, VlinkProtocol.AgentStatus vLinkAgentStatus) {
        if(!isVagentRemoved(vLinkAgentStatus)) {
            EndpointVagent detachedEndpointVagent = toDetachedEndpointVagent(vLinkAgentStatus);
            addOrUpdateDetachedVagent(endpoint, detachedEndpointVagent);
        }
    }

    /**
     * Zero is the "not reported" marker from the caller, so it maps to a null date.
     */
    private static void updateNativeAgents(EndpointServer endpoint, long nativeAgentLastDiscoveryRunMs, VlinkProtocol.AgentStatus agentStatus) {
        addOrUpdateDetachedNativeAgent(endpoint, toDetachedEndpointNativeAgent(agentStatus, nativeAgentLastDiscoveryRunMs == 0 ? null : new Date(nativeAgentLastDiscoveryRunMs)));
    }

    /**
     * Averages the two middle values when the count is even, so [10, 20, 30, 40] gives 25 and [10,
     * 15] gives 12.5, cut to 12. An empty list makes Median return NaN, and casting NaN to long
     * gives 0.
     */
    private static long calcMedian(VlinkProtocol.Uint32List cpuUtilization) {
        List<Double> values = cpuUtilization.getValuesList().stream()
                .map(Integer::doubleValue)
                .collect(Collectors.toList());

        double[] arr = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            arr[i] = values.get(i);
        }

        Median median = new Median();
        double evaluate = median.evaluate(arr);

        return (long) evaluate;
    }

    /**
     * Keys package entries by payload name, so a later entry with the same name replaces an
     * earlier one. Then it drops every name that appears in an agent status, including agents in
     * removed states. What remains becomes AS_PACKAGE installations.
     */
    private static List<EndpointVagent> createAsPackageAgents(VlinkStatus status) {
        Map<String, Packaging.PackageEntry> packageEntryMap = new HashMap<>();
        status.getPackageEntries().forEach(packageEntry -> {
            // Entries whose payload is the vlink are left out, because the vlink is recorded
            // separately by toDetachedBranoviaEndpointVagent.
            if (!"vlink".equals(packageEntry.getPackageMeta().getId().getPayloadName())) {
                packageEntryMap.put(packageEntry.getPackageMeta().getId().getPayloadName(), packageEntry);
            }
        });
        status.getAgentsStatus().getAgentStatusList().forEach(agentStatus ->
                packageEntryMap.remove(agentStatus.getVagentData().getPackageId().getId().getPayloadName())
        );

        // The result follows HashMap iteration order, not the order in the report.
        return packageEntryMap.values().stream()
                .map(ConnectorStatusReader::endpointVagentFromPackageMeta)
                .collect(Collectors.toList());
    }

    /**
     * Builds a package-only installation: status UNKNOWN, an empty status message and AS_PACKAGE
     * state, with the agent taken from the package id.
     */
    private static EndpointVagent endpointVagentFromPackageMeta(Packaging.PackageEntry packageEntry) {
        Packaging.PackageMeta packageMeta = packageEntry.getPackageMeta();
        EndpointVagent endpointVagent = new EndpointVagent();
        Packaging.PackageId payloadId = packageMeta.getId();
        String agentName = payloadId.getPayloadName();
        String agentVersion = payloadId.getPayloadVersion();
        Agent vAgent = new Agent(agentName, agentVersion);
        endpointVagent.setAgent(vAgent);
        String confId;
        if(packageEntry.hasConfigId()) {
            confId = packageEntry.getConfigId();
        } else {
            // Without a config id the name and version are joined by a space, e.g. "agent" and
            // "1.0" give "agent 1.0". The formatter then changes a character only if an underscore
            // is present.
            confId = agentName + ' ' + agentVersion;
        }
        endpointVagent.setAgentPackageFullName(getFormattedAgentPackageFullName(confId));
        endpointVagent.setAgentPackageUniqueName(payloadId.getUniqueName());
        endpointVagent.setAgentStatus(AgentStatus.UNKNOWN);
        endpointVagent.setAgentStatusMessage("");
        endpointVagent.setStatus(EndpointVagentStatus.AS_PACKAGE);
        return endpointVagent;
    }

    /**
     * The region is written only if it passes checkAWSRegionValid. The instance id is written only
     * with a valid region and a non-empty id; otherwise the endpoint's existing AWS fields stay as
     * they were.
     */
    private static void updateAwsInfo(EndpointServer endpoint, VlinkStatus status) {
        VlinkProtocol.MachineInfo machineInfo = status.getStatusProto().getMachineInfo();
        if (machineInfo == null || machineInfo.getAmazonMachine() == null) {
            return;
        }

        VlinkProtocol.AmazonMachine amazonMachine = machineInfo.getAmazonMachine();
        boolean awsRegionValid = checkAWSRegionValid(amazonMachine.getRegion());
        if (awsRegionValid) {
            endpoint.setAwsRegion(amazonMachine.getRegion());
            if (!Strings.isNullOrEmpty(amazonMachine.getInstanceId())) {
                endpoint.setInstanceUuid(amazonMachine.getInstanceId());
            }
        }
    }

    /**
     * Requires lowercase letters: "us-east-1" and "us-gov-west-1" match, while "US-EAST-1" and
     * "us-1" do not. Null or empty input returns false before the pattern is compiled.
     */
    public static boolean checkAWSRegionValid(String awsRegion) {
        if (Strings.isNullOrEmpty(awsRegion))
            return false;

        return Pattern.compile("^[a-z]{2}(-[a-z]+){1,2}-[0-9]+$")
                .matcher(awsRegion)
                .matches();
    }



    // builds the OS name without a parenthesised version, followed by the architecture bitness
    public static String getOsFrom(VlinkProtocol.Status status)
    {
        // Needs install status and current vlink data in the message; both strings are read from
        // the same loader configuration.
        String osVersion = status.getInstallStatus().getCurrentVlink().getOsver();
        String osArch = status.getInstallStatus().getCurrentVlink().getOsArch();

        String ver = osVersion.replaceAll("\\(\\d+(\\.\\d+)*\\)", "");  // removing version wraped with parenthesis () from OS   i.e slackware (13.37) ==> slackware
        // The stripped text is used only when it is a prefix of the original, which holds when the
        // parenthesized version was at the end or absent. A version in the middle, as in "a (1.2)
        // b", leaves the original text untouched.
        if (osVersion.startsWith(ver))
        {
            osVersion = ver.trim();
        }

        //getting the architecture to be only digits (from os is 64 bit, result to be 64)
        String osArchAsNumber = removeNonDigits(osArch);
        // For osver "slackware (13.37)" and arch "64 bit" this gives "slackware (64-bit)". An arch
        // with no digits adds no suffix.
        return osVersion + ( osArchAsNumber.isEmpty() ? "" : " (" +osArchAsNumber+"-bit)");
    }

    // removing anything that is not a digit   i.e windows server 2012 R2 Standard => 20122
    private static String removeNonDigits(String str)
    {
        // Null input is passed straight back as null.
        if (str == null)
            return null;
        return Pattern.compile("[^\\d]+").matcher(str).replaceAll("");
    }


    /**
     * Describes the vlink's own installation: an empty unique name, RUNNING state, and no agent
     * status or message set.
     */
    private static EndpointVagent toDetachedBranoviaEndpointVagent(VlinkStatus vlinkStatus) {
        EndpointVagent detachedEndpointVagent = new EndpointVagent();

        Agent modelVagent = createDetachedBranoviaAgentFor(vlinkStatus.getVlinkConfiguration());
        detachedEndpointVagent.setAgent(modelVagent);

        detachedEndpointVagent.setAgentPackageFullName(getConfigId(vlinkStatus));
        detachedEndpointVagent.setAgentPackageUniqueName("");
        detachedEndpointVagent.setStatus(EndpointVagentStatus.RUNNING);

        return detachedEndpointVagent;
    }

    /**
     * Replaces only the last underscore with a space, so "my_pkg_1.0.4" becomes "my_pkg 1.0.4". An
     * id with no underscore is returned unchanged, and a blank id gives an empty string; both
     * cases log at debug level.
     */
    public static String getConfigId(final VlinkStatus vlinkStatus) {
        final String configId = vlinkStatus.getConfigId();
        String result = StringUtils.EMPTY;
        if (!StringUtils.isBlank(configId)) {
            StringBuilder configIdBuilder = new StringBuilder(configId);
            int lastIndexOf = configId.lastIndexOf("_");
            if (lastIndexOf > -1) {
                configIdBuilder.replace(lastIndexOf, lastIndexOf + 1, " ");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("The status file contains a config id without underscore.  This is an illegal state.");
                }
            }
            result = configIdBuilder.toString();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Status file is missing a package unique name (config id)");
            }
        }
        return result;
    }

    /**
     * Splits the vlink version string, e.g. "vlink 3.2" gives name "vlink" and version "3.2".
     */
    private static Agent createDetachedBranoviaAgentFor(Installer.VlinkLoaderConf vlinkConfiguration) {
        String vlinkFullVersion = vlinkConfiguration.getVlinkVersion();

        String version = extractVersion(vlinkFullVersion);
        String name = extractName(vlinkFullVersion);
        return new Agent(name, version);
    }

    /**
     * These three states count as removed. The filter is applied to virtual agents only; native
     * agents are not checked here.
     */
    private static boolean isVagentRemoved(VlinkProtocol.AgentStatus vLinkAgentStatus) {
        switch (vLinkAgentStatus.getCurrentState()) {
            case UNVIRTUALIZING:
            case FORECE_REMOVE_ON_RESTART:
            case NON_VIRTUALIZED:
                return true;
            default:
                return false;
        }
    }

    /**
     * the string contains a version sandwiched by '(' and ')'
     * the following method will return ["CentOS", "6.5"]
     *
     * @param osVersion a string such as CentOS (6.5)
     * @return the string array described above
     */
    public static String[] getVersionParts(String osVersion) {
        // For "CentOS (6.5)" the split gives "CentOS " and "6.5)". Cutting each part to the length
        // of its trimmed form drops the trailing space, and removing ")" leaves "6.5".
        String[] parts = osVersion.split("\\(");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].substring(0, parts[i].trim().length());
            parts[i] = parts[i].replace(")", "");
        }
        return parts;
    }

    public static String extractVersion(String fullVersion) {
        // String.replace removes every occurrence of "vlink ", not only a leading one; a value
        // without it is returned unchanged.
        return fullVersion.replace("vlink ", "");
    }

    public static String extractName(String fullVersion) {
        String ans = "";
        // The name is the text before the first space. With no space the result is empty and a
        // warning is logged.
        int indexOfSpace = fullVersion.indexOf(" ");
        if (indexOfSpace != -1)
            ans = fullVersion.substring(0, indexOfSpace);
        else
            logger.warn("Invalid connector version reported in connector status file: {} ", fullVersion);

        return ans;
    }

    /**
     * Appends the installation and sets its back-reference so both sides of the relation agree. No
     * lookup is made for an existing entry for the same agent.
     */
    private static void addOrUpdateDetachedVagent(EndpointServer detachedEndpointServer, EndpointVagent detachedEndpointVagent) {
        detachedEndpointVagent.setEndpointServer(detachedEndpointServer);
        detachedEndpointServer.getAgentInstallations().add(detachedEndpointVagent);
    }

    /**
     * Same as for virtual agents: it appends to the native collection and sets the back-reference.
     */
    private static void addOrUpdateDetachedNativeAgent(EndpointServer endpoint, EndpointNativeAgent endpointNativeAgent) {
        endpointNativeAgent.setEndpointServer(endpoint);
        endpoint.getNativeAgentInstallations().add(endpointNativeAgent);
    }

    /**
     * Builds a virtual-agent installation: Agent from the package id, display and unique names,
     * health-based status and message, model state and config signature.
     */
    private static EndpointVagent toDetachedEndpointVagent(VlinkProtocol.AgentStatus receivedVagentStatus) {
        EndpointVagent detachedEndpointVagent = new EndpointVagent();

        Agent modelVagent = createDetachedAgentFor(receivedVagentStatus);
        detachedEndpointVagent.setAgent(modelVagent);

        // e.g. centos-6-x64-agent-pkg_1.0.4 becomes centos-6-x64-agent-pkg 1.0.4
        // remove last _ and replace with ' '
        detachedEndpointVagent.setAgentPackageFullName(getFormattedAgentPackageFullName(receivedVagentStatus.getConfigId()));

        // May be null when any part of the nested package id is absent.
        detachedEndpointVagent.setAgentPackageUniqueName(extractPkgUName(receivedVagentStatus));

        // The health-check results decide both the agent status and its message.
        VlinkProtocol.AgentStatus.OperationalStatus calculateOperationalStatus = calculateOperationalStatusByHealthTestsResults(receivedVagentStatus.getRunnableResultsList());

        AgentStatus agentStatus = toModelAgentStatus(calculateOperationalStatus);
        detachedEndpointVagent.setAgentStatus(agentStatus);
        detachedEndpointVagent.setAgentStatusMessage(calculateOperationalStatus.getMessage());

        // Throws for NO_CHANGE or removed states; the caller has already filtered out the removed
        // ones.
        detachedEndpointVagent.setStatus(toEndpointVagentStatus(receivedVagentStatus.getCurrentState(), agentStatus));

        detachedEndpointVagent.setConfigSignature(extractConfigSignature(receivedVagentStatus));

        return detachedEndpointVagent;
    }

    /**
     * Returns null when the field is absent, rather than the protocol default value.
     */
    private static String extractConfigSignature(VlinkProtocol.AgentStatus vagentStatus) {
        if (vagentStatus.hasConfigSignature()) {
            return vagentStatus.getConfigSignature();
        } else {
            return null;
        }
    }

    /**
     * Unlike the virtual path, no package names or config signature are set, and no state filter
     * runs first, so NO_CHANGE or a removed state makes toEndpointVagentStatus throw.
     */
    private static EndpointNativeAgent toDetachedEndpointNativeAgent(VlinkProtocol.AgentStatus receivedVagentStatus, Date lastDiscoveryRun) {
        EndpointNativeAgent detachedEndpointVagent = new EndpointNativeAgent();

        Agent modelVagent = createDetachedAgentFor(receivedVagentStatus);
        detachedEndpointVagent.setAgent(modelVagent);

        VlinkProtocol.AgentStatus.OperationalStatus calculateOperationalStatus = calculateOperationalStatusByHealthTestsResults(receivedVagentStatus.getRunnableResultsList());

        AgentStatus agentStatus = toModelAgentStatus(calculateOperationalStatus);
        detachedEndpointVagent.setStatus(toEndpointVagentStatus(receivedVagentStatus.getCurrentState(), agentStatus));

        detachedEndpointVagent.setLastDiscovered(lastDiscoveryRun);

        detachedEndpointVagent.setObservedProperties(toObservedProperties(receivedVagentStatus.getObservedParamList(), detachedEndpointVagent));

        return detachedEndpointVagent;
    }

    private static String getFormattedAgentPackageFullName(String configId) {
        int lastIndexOfUnderscoreSymbol = configId.lastIndexOf("_");
        StringBuilder agentPackageFullName = new StringBuilder(configId);
        if (-1 != lastIndexOfUnderscoreSymbol) {
            agentPackageFullName.replace(lastIndexOfUnderscoreSymbol, lastIndexOfUnderscoreSymbol + 1, " ");
        }
        return agentPackageFullName.toString();
    }

    /**
     * Checks presence at each nesting level, so any missing level gives null instead of a default
     * value.
     */
    public static String extractPkgUName(VlinkProtocol.AgentStatus vLinkAgent) {
        if (vLinkAgent.hasVagentData() && vLinkAgent.getVagentData().hasPackageId() && vLinkAgent.getVagentData().getPackageId().hasId() && vLinkAgent.getVagentData().getPackageId().getId().hasUniqueName()) {
            return vLinkAgent.getVagentData().getPackageId().getId().getUniqueName();
        } else {
            return null;
        }
    }

    /**
     * Maps by enum name, so AgentStatus must have a constant with the same name as the protocol
     * id, or valueOf throws. In this class the input always comes from
     * calculateOperationalStatusByHealthTestsResults, which sets an id.
     */
    private static AgentStatus toModelAgentStatus(VlinkProtocol.AgentStatus.OperationalStatus operationalStatus) {
        AgentStatus result = null;
        if (operationalStatus != null && operationalStatus.getId() != null) {
            result = AgentStatus.valueOf(operationalStatus.getId().name());
        }
        return result;
    }

    private static EndpointVagentStatus toEndpointVagentStatus(VlinkProtocol.AgentStatus.State currentState, AgentStatus agentStatus) {
        // Active states map to RUNNING, or to ALERTED when health checks failed. Start-up states
        // map to INITIALIZING, stop and restart states to STOPPED, and FAILED to ERROR. All others
        // throw.
        switch (currentState) {
            case UNVIRTUALIZING:
            case FORECE_REMOVE_ON_RESTART:
            case NO_CHANGE:
                throw new IllegalArgumentException("Bad received agent state state: " + currentState);
            case NON_VIRTUALIZED:
                throw new IllegalStateException("Non-virtualized vAgent should have been treated as removed vAgent");
            case RUNNING:
            case RECONFIGURING:
                return agentStatus == AgentStatus.ALERTED ? EndpointVagentStatus.ALERTED : EndpointVagentStatus.RUNNING;
            case STARTING:
            case VIRTUALIZING:
            case TAKING_OVER:
            case INIT:
                return EndpointVagentStatus.INITIALIZING;
            case STOPPED:
            case STOPPING:
            case PENDING_RESTART:
                return EndpointVagentStatus.STOPPED;
            case FAILED:
                return EndpointVagentStatus.ERROR;
            default:
                throw new IllegalArgumentException("Bad received agent state state: " + currentState);
        }
    }

    /**
     * Returns null only for a null list. Entries that convert to null are dropped, and each kept
     * property points back to its native agent.
     */
    private static List<ObservedAgentProperty> toObservedProperties(List<VlinkProtocol.ObservedParam> observedParamList, EndpointNativeAgent detachedEndpointVagent) {
        if(observedParamList == null) {
            return null;
        }

        List<ObservedAgentProperty> result = new ArrayList<>();

        for(VlinkProtocol.ObservedParam observedParam : observedParamList) {
            ObservedAgentProperty observedAgentProperty = toObservedAgentProperty(observedParam);
            if(observedAgentProperty != null) {
                observedAgentProperty.setEndpointNativeAgent(detachedEndpointVagent);
                result.add(observedAgentProperty);
            }
        }

        return result;
    }

    private static ObservedAgentProperty toObservedAgentProperty(VlinkProtocol.ObservedParam observedParam) {
        ObservedAgentProperty result = new ObservedAgentProperty();
        result.setKey(observedParam.getName());

        VlinkProtocol.ObservedParamVariant valueVariant = observedParam.getValue();
        if(valueVariant.hasNumber()) {
            // Numbers are stored as decimal text, so 42 becomes "42".
            String valueAsString = Integer.toString(valueVariant.getNumber());
            setObservedPropertyValue(result, VariableType.NUMBER, valueAsString);
        } else if(valueVariant.hasStr()) {
            setObservedPropertyValue(result, VariableType.STRING, valueVariant.getStr());
        } else if(valueVariant.hasText()) {
            // Only the hash of a text value is kept, written as hex digits, two per byte.
            char[] valueAsChars = Hex.encode(valueVariant.getText().getHash().toByteArray());
            String valueAsString = new String(valueAsChars);
            setObservedPropertyValue(result, VariableType.TEXT, valueAsString);
        } else {
            logger.warn("Ignoring missing or unexpected type of observed property {}", observedParam.getName());
            // A null result tells toObservedProperties to drop this entry.
            result = null;
        }

        return result;
    }

    private static void setObservedPropertyValue(ObservedAgentProperty result, VariableType type, String valueAsString) {
        result.setType(type.toString());
        result.setValue(valueAsString);
    }

    private static Agent createDetachedAgentFor(VlinkProtocol.AgentStatus vLinkAgentStatus) {
        // Reads the nested package id without presence checks, unlike extractPkgUName.
        Packaging.PackageId payloadId = vLinkAgentStatus.getVagentData().getPackageId().getId();
        String agentName = payloadId.getPayloadName();
        String agentVersion = payloadId.getPayloadVersion();
        return new Agent(agentName, agentVersion);
    }

    /**
     * The operational status of the Agent is unknown if no health tests have been defined for it.
     * The operational status of the Agent is active if all the health tests passed.
     * The operational status of the Agent is alerted if one or more health test has failed.
     */
    public static VlinkProtocol.AgentStatus.OperationalStatus calculateOperationalStatusByHealthTestsResults(List<VlinkProtocol.RunnableResult> runnableResultsList) {
        // Starts as UNKNOWN and stays UNKNOWN when the list is empty.
        VlinkProtocol.AgentStatus.OperationalStatus.StatusID statusId = VlinkProtocol.AgentStatus.OperationalStatus.StatusID.UNKNOWN;
        StringBuilder msg = new StringBuilder();
        int numberOfResults = runnableResultsList.size();
        int passedTests = 0;

        VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter = new VLinkExitResultExitCodeConverter();
        for (VlinkProtocol.RunnableResult runnableResult : runnableResultsList) {
            // The converter maps the raw exit code; any nonzero result counts as a failed test and
            // sets ALERTED.
            if (vLinkExitResultExitCodeConverter.convert(runnableResult.getExitCode()) != 0) {
                statusId = VlinkProtocol.AgentStatus.OperationalStatus.StatusID.ALERTED;
                msg.append(runnableResult.getOutMsg());
            } else {
                // Output is appended for passed and failed tests alike, with no separator between
                // results.
                msg.append(runnableResult.getOutMsg());
                passedTests++;
            }
        }

        // ACTIVE only when every result passed. For example, 3 results with 1 failure stay
        // ALERTED, while 3 passes give ACTIVE.
        if (numberOfResults > 0) {
            if (passedTests == numberOfResults) {
                statusId = VlinkProtocol.AgentStatus.OperationalStatus.StatusID.ACTIVE;
            }
        }

        // The joined output is cut to the first MAX_MESSAGE_LENGTH characters.
        if (msg.length() > MAX_MESSAGE_LENGTH) {
            msg.setLength(MAX_MESSAGE_LENGTH);
        }

        return VlinkProtocol.AgentStatus.OperationalStatus.newBuilder().setId(statusId).setMessage(msg.toString()).build();
    }
}
