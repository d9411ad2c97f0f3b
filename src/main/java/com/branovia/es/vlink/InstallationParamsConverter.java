/*
 * Builds the ordered list of command-line arguments for a Vlink installation from
 * InstallationParams, choosing which groups to include by comparing the target version against
 * three thresholds. Every option except the two fixed compatibility flags goes through the addArg
 * overloads. These drop null values, join several values with a semicolon, fill the
 * "-option=value" pattern and escape the result for the target OS through commandLineUtils.
 * Settings whose key ends in a colon are not options of their own: concatenateOrNull puts the key
 * in front of the value, the pair becomes a value of the cfg option, and a blank value removes the
 * whole argument.
 */
package com.branovia.es.vlink;

import com.branovia.os.OsFamily;
import com.branovia.packaging.VlinkVersion;
import com.branovia.utils.CommandLineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstallationParamsConverter {
    /**
     * Multiplier from the megabyte setting to the kilobyte cfg value, so 256 MB becomes 256000.
     */
    private static final int KILO = 1000;
    private static final String OPTION_PLACE_HOLDER = "{option}";
    private static final String VALUE_PLACE_HOLDER = "{value}";
    /**
     * Resolves to "-{option}={value}"; for option "coreid" and value "abc" the filled argument is
     * "-coreid=abc".
     */
    private static final String ARG_PATTERN = "-" + OPTION_PLACE_HOLDER + "=" + VALUE_PLACE_HOLDER;
    private static final char MULTIPLE_VALUES_DELIMITER = ';';

    private static final String INSTALLATION_LOG_FILE_NAME_OPTION = "out";
    /**
     * The keys from here through SAMPLING_INTERVAL_OPTION are cfg prefixes, so a report interval
     * of 60 yields "-cfg=machineStateMonitorConfig.reportIntervalSec:60".
     */
    private static final String REPORT_INTERVAL_OPTION = "machineStateMonitorConfig.reportIntervalSec:";
    private static final String DISCOVERY_ENABLED_OPTION = "discoveryConfig.enableScanning:";
    private static final String DISCOVERY_INTERVAL_OPTION = "discoveryConfig.scanIntervalMinutes:";
    private static final String NUMBER_OF_SAMPLING_OPTION = "machineStateMonitorConfig.numberOfSamples:";
    private static final String SAMPLING_INTERVAL_OPTION = "machineStateMonitorConfig.samplingIntervalSec:";
    private static final String INSTALLATION_PATH_OPTION = "locations";
    private static final String SERVER_ID_OPTION = "coreid";
    private static final String SERVER_URL_OPTION = "coreserverurl";
    private static final String CONFIGURATION_OPTION = "cfg";

    /**
     * Minimum version for each argument group; a group is added when compareTo against its
     * threshold returns 0 or 1.
     */
    private VlinkVersion throttlingSupportedVersion = new VlinkVersion("2.9.0");
    private VlinkVersion hardwareMonitoringSupportedVersion = new VlinkVersion("3.6.0.187");
    private VlinkVersion discoverySupportedVersion = new VlinkVersion("3.6.2");

    @Autowired
    private CommandLineUtils commandLineUtils;

    /**
     * Converts {@code params} to a collection of OS specific command arguments
     *
     * @param params       the installation params
     * @param branoviaVersion the version of Vlink
     *
     * @return a collection of OS specific command arguments
     */
    public Collection<String> toCommandLineArgs(InstallationParams params, VlinkVersion branoviaVersion) {
        // Arguments keep insertion order, so the log file, server id, server URL and locations
        // come before any cfg entries.
        Collection<String> args = new ArrayList<>(20);
        OsFamily os = params.getOsFamily();
        addArg(os, args, INSTALLATION_LOG_FILE_NAME_OPTION, params.getInstallationLogFileName());
        addArg(os, args, SERVER_ID_OPTION, params.getServerId());
        // Primary and fallback URLs end up in one argument, e.g.
        // "-coreserverurl=primary;fallback".
        addArg(os, args, SERVER_URL_OPTION, getServerUrl(params.getPrimaryServerUrl(), params.getFallbackServerUrl()));

        // A null result from normalization skips the locations argument entirely.
        String[] paths = commandLineUtils.normalizeFileSystemPaths(params.getInstallationPaths());
        addArg(os, args, INSTALLATION_PATH_OPTION, paths == null ? null : Arrays.asList(paths));

        if (branoviaVersion.compareTo(throttlingSupportedVersion) > -1) {
            addGlobalThrottleConfigurationArgs(os, args, params.getThrottlingParams());
            addConfigurationId(os, args, params.getConfigurationId());
        }

        // Only a compareTo result of exactly -1 adds the legacy flags, so this branch and the
        // throttling branch above never both run.
        if (branoviaVersion.compareTo(throttlingSupportedVersion) == -1) {
            addBackwardCompatibilityArgs(args);
        }

        if (branoviaVersion.compareTo(hardwareMonitoringSupportedVersion) > -1) {
            addHardwareMonitoringArgs(os, args, params);
        }

        if (branoviaVersion.compareTo(discoverySupportedVersion) > -1) {
            addDiscoveryArgs(os, args, params);
        }
        return args;
    }

    /**
     * The primary URL is added even when null; addArg filters it out later, so a null primary with
     * a fallback yields only the fallback.
     */
    private List<String> getServerUrl(String primaryServerUrl, String fallbackServerUrl) {
        List<String> serverUrls = new ArrayList<>(2);
        serverUrls.add(primaryServerUrl);
        if (!StringUtils.isBlank(fallbackServerUrl)) {
            serverUrls.add(fallbackServerUrl);
        }
        return serverUrls;
    }

    /**
     * throttlingParams is dereferenced without a check, so it must be non-null whenever the
     * version reaches the throttling threshold.
     */
    private void addGlobalThrottleConfigurationArgs(OsFamily os, Collection<String> args, InstallationThrottlingParams throttlingParams) {
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.serverBusyThreshold:", throttlingParams.getServerBusyThreshold()));
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.throttleEngageTimeSeconds:", throttlingParams.getEngageTimeSeconds()));
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.throttleDisengageTimeSeconds:", throttlingParams.getDisengageTimeSeconds()));
        addGlobalAggregateParams(os, args, throttlingParams);
    }

    private void addGlobalAggregateParams(OsFamily os, Collection<String> args, InstallationThrottlingParams throttlingParams) {
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.maxCpuPercent:", throttlingParams.getAggregateCpuPercent()));
        // The null check comes before the multiplication because unboxing a null Integer would
        // throw; the product is an int, so inputs above 2147483 MB wrap around.
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.maxMemoryKB:", throttlingParams.getAggregateMemoryMb() == null ? null : KILO * throttlingParams.getAggregateMemoryMb()));
        // The flag is written whether true or false, e.g.
        // "-cfg=globalThrottleCfg.endPointThrottlingEnabled:false".
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("globalThrottleCfg.endPointThrottlingEnabled:", (throttlingParams.isAggregateParamsSelected())));
    }

    private void addHardwareMonitoringArgs(OsFamily os, Collection<String> args, InstallationParams params) {
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull(REPORT_INTERVAL_OPTION, params.getReportIntervalSec()));
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull(NUMBER_OF_SAMPLING_OPTION, params.getNumberOfSamples()));
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull(SAMPLING_INTERVAL_OPTION, params.getSamplingIntervalSec()));
    }

    private void addDiscoveryArgs(OsFamily os, Collection<String> args, InstallationParams params) {
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull(DISCOVERY_ENABLED_OPTION, params.isDiscoveryEnabled()));
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull(DISCOVERY_INTERVAL_OPTION, params.getDiscoveryIntervalMin()));
    }

    private void addConfigurationId(OsFamily os, Collection<String> args, String configurationId) {
        addArg(os, args, CONFIGURATION_OPTION, concatenateOrNull("configid:", configurationId));
    }

    /**
     * A null value adds nothing; otherwise the value is wrapped as a one-element list and handled
     * by the list overload.
     */
    private void addArg(OsFamily os, Collection<String> args, String option, String value) {
        if (value == null) {
            return;
        }
        addArg(os, args, option, Collections.singletonList(value));
    }

    private void addArg(OsFamily os, Collection<String> args, String option, List<String> values) {
        if (option == null || values == null || values.isEmpty()) {
            return;
        }
        // Null entries are removed first, so a list holding only nulls adds no argument instead of
        // one with an empty value.
        values = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (values.isEmpty()) {
            return;
        }

        String value;
        // Two or more values are joined, e.g. ["a", "b"] becomes "a;b"; a single value is used as
        // is.
        if (values.size() > 1) {
            value = StringUtils.join(values, MULTIPLE_VALUES_DELIMITER);
        } else {
            value = values.get(0);
        }
        String arg = ARG_PATTERN
                .replace(OPTION_PLACE_HOLDER, option)
                .replace(VALUE_PLACE_HOLDER, value);
        // Only the form escaped for the given OS family is stored; the raw pattern text is never
        // added.
        args.add(commandLineUtils.escapeArg(os, arg));
    }

    /**
     * The Boolean and Integer overloads convert a non-null value with toString and defer to the
     * String version, keeping null as null.
     */
    private String concatenateOrNull(String prefix, Boolean value) {
        return concatenateOrNull(prefix, value == null ? null : value.toString());
    }

    private String concatenateOrNull(String prefix, Integer value) {
        return concatenateOrNull(prefix, value == null ? null : value.toString());
    }

    /**
     * Returns null when either part is blank, e.g. ("configid:", "  ") gives null and addArg then
     * skips the argument; otherwise the two are joined with no separator.
     */
    private String concatenateOrNull(String prefix, String value) {
        String result = null;

        if (!StringUtils.isBlank(prefix) && !StringUtils.isBlank(value)) {
            result = prefix + value;
        }
        return result;
    }

    /**
     * These flags are added directly, bypassing addArg, so they are neither filtered nor escaped.
     */
    private void addBackwardCompatibilityArgs(Collection<String> args) {
        args.add("-inprocess=false");
        args.add("-extservice=true");
    }
}
