/*
 * Builds a VLinkConfigurationRawData object from an agent package's properties, the vlink settings
 * map, endpoint data and bundled text-format config resources. createForAgent fills it in a fixed
 * order: restart, throttling and log-level values from the package properties, then the basic
 * config file, whose log level comes from the value just stored, then a VAgentConfig holding
 * health-script runnables and custom arguments. createVlinkUpdateData fills only discovery and
 * throttling values and keeps periods in seconds. Both entry points replace the shared data field
 * on each call and return that new object.
 */
package com.branovia.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.branovia.config.Config.BasicConfigFile;
import com.branovia.config.LogConfigClass.LogConfig;
import com.branovia.config.VLinkConfigurationRawData;
import com.branovia.config.VagentConfig.Dict;
import com.branovia.config.VagentConfig.ExternalRunnable;
import com.branovia.config.VagentConfig.Pair;
import com.branovia.config.VagentConfig.VAgentConfig;
import com.branovia.config.VagentConfig.Variant;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.EndpointServer;
import com.branovia.model.HealthScript;
import com.branovia.model.PropertyFile;
import com.branovia.model.shared.AgentLogLevel;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.VariableOsType;
import com.branovia.os.OsFamily;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlinkConfigurationRawFactory {

	Logger logger = LoggerFactory.getLogger(VlinkConfigurationRawFactory.class);
	
	AgentPackage agentPackage;
	List<AgentPackageProperty> properties;
	List<PropertyFile> propertyFiles;
	VLinkConfigurationRawData data;
	private List<AgentPackageHealthScript> agentPackageHealthTestScripts;
	private AgentConfigHelper agentConfigHelper;
	private Map<SettingsKeys, String> vlinkProperties;

	/**
	 * Used in place of the cpu and memory properties whenever memory_and_cpu_selection is off or
	 * absent.
	 */
	private final Long DEFAULT_DISABLED_CPU_VALUE = 100L;
	private final Long DEFAULT_DISABLED_MEMORY_VALUE = 10240L;
	/**
	 * cpuUtilizationMax carries one of these two values, so a reader can tell the throttling mode
	 * from it alone.
	 */
	private final Long DEFAULT_DISABLED_MAX_CPU_UTILIZ_LEGACY_FOR_OLD_PROTOBUF = 100L; // indication toflag Vlink disabled
	private final Long DEFAULT_ENABLED_MAX_CPU_UTILIZ_LEGACY_FOR_OLD_PROTOBUF = 75L; // indication toflag Vlink enabled
	private EndpointServer endpointServer;
	private Map<String, String> endpointProperties;
	/**
	 * Converted to seconds for each health-script scheduler; zero leaves the scheduler timeout
	 * unset.
	 */
	private int healthScriptsTimeoutMinutes;
	/**
	 * When true, the log-collection resource is appended to the base config before parsing.
	 */
	boolean shouldCollectAgentLogs;
	private SecureStringService secureStringService;

	/**
	 * Sets every field that createForAgent reads.
	 */
	public VlinkConfigurationRawFactory(AgentPackage agentPackage, List<AgentPackageProperty> properties,
										List<AgentPackageHealthScript> agentPackageHealthTestScripts, List<PropertyFile> propertyFiles,
										AgentConfigHelper agentConfigHelper, Map<SettingsKeys, String> vlinkProperties, EndpointServer endpointServer,
										Map<String, String> endpointProperties, SecureStringService secureStringService, int scriptsTimeout,
										boolean shouldCollectAgentLogs) {
		super();
		this.agentPackage = agentPackage;
		this.properties = properties;
		this.agentPackageHealthTestScripts = agentPackageHealthTestScripts;
		this.propertyFiles = propertyFiles;
		this.agentConfigHelper = agentConfigHelper;
		this.vlinkProperties = vlinkProperties;
		this.endpointServer = endpointServer;
		this.endpointProperties = endpointProperties;
		this.secureStringService = secureStringService;
		this.healthScriptsTimeoutMinutes = scriptsTimeout;
		this.shouldCollectAgentLogs = shouldCollectAgentLogs;
	}


	/**
	 * Sets only the fields createVlinkUpdateData reads; agentPackage, the endpoint fields and the
	 * script and file lists stay null.
	 */
	public VlinkConfigurationRawFactory(List<AgentPackageProperty> properties, AgentConfigHelper agentConfigHelper, Map<SettingsKeys, String> vlinkProperties, SecureStringService secureStringService) {
		this.properties = properties;
		this.vlinkProperties = vlinkProperties;
		this.agentConfigHelper = agentConfigHelper;
		this.secureStringService = secureStringService;
	}

	/**
	 * Order matters: configId must be set before attachVagentConfig copies it, and
	 * createPropertiesMap stores the log level that attachBasicConfigFileBuilder later reads from
	 * data.
	 */
	public VLinkConfigurationRawData createForAgent() {
		data = new VLinkConfigurationRawData();
		data.setConfigId(agentPackage.getConfigId());
		createPropertiesMap();
		attachBasicConfigFileBuilder();
		attachVagentConfig();
		return data;
	}

	/**
	 * Discovery is always switched on with a 5-minute interval, and isSeconds true keeps the vlink
	 * periods unscaled.
	 */
	public VLinkConfigurationRawData createVlinkUpdateData() {
		data = new VLinkConfigurationRawData();
		data.setAgentsDiscoveryEnabled(true)
				.setAgentsDiscoveryIntervalMin(5);
		Map<String, AgentPackageProperty> propertiesMap = agentConfigHelper.toMap(properties);
		boolean isSeconds = true;
		setThrottlingData(propertiesMap, isSeconds);
		return data;
	}

	/**
	 * Runnables are added before custom arguments, so they keep that order in the built config.
	 */
	private void attachVagentConfig() {
		VAgentConfig.Builder acBuilder = VAgentConfig.newBuilder()
				.setId(data.getConfigId());
		addScriptsBuilderToAgentConfigBuilder(acBuilder);
		addCustomVars(acBuilder);
		data.setVagentConfig(acBuilder.build());
	}

	/**
	 * Wraps the IOException as unchecked so createForAgent needs no throws clause.
	 */
	private void attachBasicConfigFileBuilder() {
		try {
			createConfigBuilder();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Restart-on-fail defaults to true when the property is absent; Boolean.valueOf gives false
	 * for any text other than "true" in any case, including null.
	 */
	private void createPropertiesMap() {
		Map<String, AgentPackageProperty> propertiesMap = agentConfigHelper.toMap(properties);
		AgentPackageProperty restartOnFailProp = propertiesMap.get("pm_restart_agent_on_fail");
		Boolean restartOnFail = true;

		if (restartOnFailProp != null) {
			restartOnFail = Boolean.valueOf(restartOnFailProp.getValue());
		}

		data.setRestartOnFail(restartOnFail);
		
		AgentPackageProperty restartProp = propertiesMap.get("mem_utiliz_restarts");		
		if(null != restartProp){
			// Integer.valueOf throws NumberFormatException when the value is null or not a whole
			// number.
			data.setRestartLimit(Integer.valueOf(restartProp.getValue()));
		}
		
		AgentPackageProperty restartMemUtilization = propertiesMap.get("mem_utiliz_restarts");		
		if(null != restartMemUtilization && null != restartMemUtilization.getValue()){
			data.setRestartMemUtilization(Integer.valueOf(restartMemUtilization.getValue()));
		}

		// False makes setUtilizationValues multiply both periods by 1000 for the agent config.
		boolean isSeconds = false;
		setThrottlingData(propertiesMap, isSeconds);

		AgentPackageProperty logLevelProp = propertiesMap.get("log_level");
		if(logLevelProp != null){
			data.setLogLevel(logLevelProp.getValue());
		}

	}

	private void setThrottlingData(Map<String, AgentPackageProperty> propertiesMap, boolean isSeconds) {
		// A missing selection property counts as disabled.
		Boolean isCpuAndMemoryEnabled = agentConfigHelper.getBooleanProperty(propertiesMap, "memory_and_cpu_selection");

		if (isCpuAndMemoryEnabled == null) {
			isCpuAndMemoryEnabled = false;
		}
		data.setCpuAndMemoryEnabled(isCpuAndMemoryEnabled);


		// Both calls read the same resolved flag, so the throttle values and the utilization
		// values always agree on the mode.
		setCpuAndMemory(propertiesMap, isCpuAndMemoryEnabled);
		setUtilizationValues(propertiesMap, isCpuAndMemoryEnabled, isSeconds);
	}

	private void setUtilizationValues(Map<String, AgentPackageProperty> propertiesMap, boolean isCpuAndMemoryEnabled, boolean isSeconds) {
		Long cpuUtilizationBelow;
		// Taken from the "memory" property, the same one setCpuAndMemory uses, and replaced by
		// 10240 when disabled.
		Long memUtilizationBelow = agentConfigHelper.getLongProperty(propertiesMap, "memory");
		Long cpuUtilizationMax = DEFAULT_ENABLED_MAX_CPU_UTILIZ_LEGACY_FOR_OLD_PROTOBUF;

		// These three come from the vlink settings whatever the flag is; Long.valueOf throws
		// NumberFormatException if a key is missing or not numeric.
		cpuUtilizationBelow = Long.valueOf(vlinkProperties.get(SettingsKeys.engageTotalCpuMachinePrecentage));
		Long cpuUtilizationPeriod = Long.valueOf(vlinkProperties.get(SettingsKeys.engageTotalCpuMachinePeriod));
		Long cpuDisengagePeriod = Long.valueOf(vlinkProperties.get(SettingsKeys.disengageTotalCpuMachinePeriod));
		
		if(!isCpuAndMemoryEnabled){
			cpuUtilizationMax = DEFAULT_DISABLED_MAX_CPU_UTILIZ_LEGACY_FOR_OLD_PROTOBUF;
			memUtilizationBelow = DEFAULT_DISABLED_MEMORY_VALUE;
		}

		// Example: an engage period of 30 in the settings becomes 30000 on the agent path and
		// stays 30 on the update path.
		if (!isSeconds) {
			cpuUtilizationPeriod = cpuUtilizationPeriod*1000;
			cpuDisengagePeriod = cpuDisengagePeriod*1000;
		}

		data.setMemUtilizationBelow(memUtilizationBelow);
		data.setCpuUtilizationBelow(cpuUtilizationBelow);
		data.setCpuUtilizationMax(cpuUtilizationMax);
		data.setCpuDisengagePeriod(cpuDisengagePeriod);
		data.setCpuUtilizationPeriod(cpuUtilizationPeriod);
	}

	/**
	 * When disabled, cpu becomes 100 and memory 10240 no matter what the properties hold; when
	 * enabled, the property values pass through as returned.
	 */
	private void setCpuAndMemory(Map<String, AgentPackageProperty> propertiesMap, boolean isCpuAndMemoryEnabled) {
		Long cpu = agentConfigHelper.getLongProperty(propertiesMap, "cpu");
		Long memory = agentConfigHelper.getLongProperty(propertiesMap, "memory");

		if (! isCpuAndMemoryEnabled) {
			cpu = DEFAULT_DISABLED_CPU_VALUE;
			memory = DEFAULT_DISABLED_MEMORY_VALUE;
		}
		data.setThrottleCpu(cpu);
		data.setThrottleMemory(memory);
	}

	/**
	 * Both resources are opened on every call and closed by try-with-resources, even when only the
	 * base one is used.
	 */
	private void createConfigBuilder() throws IOException {
		try (InputStream baseStream = this.getClass().getResourceAsStream("/vagent.cfg");
			 InputStream collectLogsConfigStream = this.getClass().getResourceAsStream("/vagent.addition-for-log-collection.cfg");) {
			List<InputStream> streamsToUse = new ArrayList<>();
			streamsToUse.add(baseStream);
			if (shouldCollectAgentLogs) {
				logger.debug("Creating agent configuration that has log collection enabled");
				streamsToUse.add(collectLogsConfigStream);
			}
			// SequenceInputStream reads the streams back to back, so TextFormat.merge parses them
			// as one text and fills a single builder.
			SequenceInputStream inputStream = new SequenceInputStream(Collections.enumeration(streamsToUse));
			try (Reader reader = new InputStreamReader(inputStream);) {
				BasicConfigFile.Builder cfBuilder = BasicConfigFile.newBuilder();
				TextFormat.merge(reader, cfBuilder);
				// A null log level leaves both log configs exactly as loaded from the resources.
				replaceLogLevel(cfBuilder, data.getLogLevel());
				data.setBasicConfigFile(cfBuilder.build());
			}
		}
	}

	/**
	 * Treats the logConfig bytes as UTF-8 text and, for each AgentLogLevel name, replaces its
	 * first occurrence with the new value. Example: with text "level=INFO" and value "ERROR", the
	 * INFO pass yields "level=ERROR" and the ERROR pass swaps ERROR for ERROR, leaving it
	 * unchanged. replaceFirst treats the name as a regex and the value as a replacement string,
	 * where $ and backslash are special.
	 */
	private void replaceLogLevel(BasicConfigFile.Builder cfBuilder, String value) {
		if(value ==null || cfBuilder.getLogConfig() == null ){
			return;
		}
		String logLevelProperty = cfBuilder.getLogConfig().toStringUtf8();
		for(AgentLogLevel level : AgentLogLevel.values()){
			logLevelProperty = logLevelProperty.replaceFirst(level.name(), value);
		}
		cfBuilder.setLogConfig( ByteString.copyFromUtf8(logLevelProperty));
		// The structured LogConfigEx is updated too, by setting its level field directly rather
		// than by text replacement.
		replaceLogLevelInLogConfigEx(cfBuilder, value);
	}


	private void replaceLogLevelInLogConfigEx(BasicConfigFile.Builder cfBuilder, String value) {
		// toBuilder starts from the existing message, so only the level changes and appender and
		// file settings are carried over.
		LogConfig.Builder newLogConfigEx = cfBuilder.getLogConfigEx().toBuilder();
		newLogConfigEx.setLevel(value);
		newLogConfigEx.setAppender(cfBuilder.getLogConfigEx().getAppender());
		newLogConfigEx.setFileCfg(cfBuilder.getLogConfigEx().getFileCfg());
		cfBuilder.setLogConfigEx(newLogConfigEx);
	}

	/**
	 * PROPERTIES yields at most one dict that merges package custom properties and endpoint
	 * properties; FILES yields one dict per file plus a ScriptPath dict for each runnable file;
	 * any other type adds nothing.
	 */
	private void addCustomVars(VAgentConfig.Builder acBuilder) {
        if(CustomConfigType.PROPERTIES.equals(agentPackage.getCustomConfigType())){
            Dict dict = getPropertiesDict();
			if(dict != null){
            	acBuilder.addVagentCustomArgs(dict);
			}
        }else if(CustomConfigType.FILES.equals(agentPackage.getCustomConfigType())){
            for (PropertyFile propertyFile : propertyFiles){
                Dict dict = getFileDict(propertyFile);
                acBuilder.addVagentCustomArgs(dict);
                if(propertyFile.getRun() != null && propertyFile.getRun()){
                    Dict.Builder dictBuilder = Dict.newBuilder();

                    // The short name here matches the file name written under ops/scripts/ by
                    // getFileDict.
                    dictBuilder.addValues(Pair.newBuilder().
                            setKey("ScriptPath").
                            setValue(Variant.newBuilder().setStr(propertyFile.getShortName()).build()).build());
                  acBuilder.addVagentCustomArgs(dictBuilder.build());
                }
            }
        }
    }

	/**
	 * Nothing is added when the script list, the endpoint or its guest OS name is missing.
	 */
	private void addScriptsBuilderToAgentConfigBuilder(VAgentConfig.Builder acBuilder) {

		if (agentPackageHealthTestScripts == null || endpointServer==null || endpointServer.getGuestOSFullName() == null) {
			return;
		}

		for (AgentPackageHealthScript currentAgentPackageHealthTestScript : agentPackageHealthTestScripts) {
			HealthScript healthScript = currentAgentPackageHealthTestScript.getHealthTestScript();
			// Scripts written for a different OS than the endpoint's are left out.
			if (!isHealthTestOsMatchEndPointOs(healthScript, endpointServer.getOsFamily()))
			 	continue;

			ExternalRunnable.Builder externalrunnable = ExternalRunnable.newBuilder();
			ExternalRunnable.Scheduler.Builder schedulerBuilder = ExternalRunnable.Scheduler.newBuilder();
			ExternalRunnable.File.Builder fileBuilder = ExternalRunnable.File.newBuilder();
			setFileBuilder(healthScript, fileBuilder);
			int intervalInSec = currentAgentPackageHealthTestScript.getHealthTestScriptInterval();
			// Interval 0 runs the script once; otherwise, for example, 60 runs it every 60
			// seconds.
			if (intervalInSec == 0){ //run once
				schedulerBuilder.setCountTimes(1);
			} else { //interval run
				schedulerBuilder.setIntervalSec(intervalInSec);
			}

			if(healthScriptsTimeoutMinutes != 0){
				// Example: a 5-minute timeout becomes 300 seconds.
				schedulerBuilder.setTimeoutSec((int) TimeUnit.MINUTES.toSeconds(healthScriptsTimeoutMinutes));
			}

			schedulerBuilder.setFirstRunDelaySec(currentAgentPackageHealthTestScript.getHealthScriptStartDelay());
			externalrunnable.setScheduler(schedulerBuilder);
			externalrunnable.addFiles(fileBuilder);
			// The script id becomes the runnable UID, so each script is identified by its id in
			// the agent config.
			externalrunnable.setUID(String.valueOf(healthScript.getId()));
			acBuilder.addRunnables(externalrunnable);
		}
	}

	/**
	 * Matches only when the script's OS is the same kind as the endpoint's family for Windows,
	 * Linux, Solaris or AIX; any other family, including null, gives false.
	 */
	private boolean isHealthTestOsMatchEndPointOs(HealthScript healthScript, OsFamily osFamily) {
		boolean isMatch = true;
		VariableOsType currentHealthTestOs = healthScript.getOs();
		if(OsFamily.WINDOWS.equals(osFamily)){
			if(!VariableOsType.WINDOWS.equals(currentHealthTestOs)){
				isMatch = false;
			}
		} else if(OsFamily.LINUX.equals(osFamily)){
			if(!VariableOsType.LINUX.equals(currentHealthTestOs)){
				isMatch = false;
			}
		} else if(OsFamily.SOLARIS.equals(osFamily)){
			if(!VariableOsType.SOLARIS.equals(currentHealthTestOs)){
				isMatch = false;
			}
		} else if(OsFamily.AIX.equals(osFamily)){
			if(!VariableOsType.AIX.equals(currentHealthTestOs)){
				isMatch = false;
			}
		}else{
			isMatch = false;
		}
		return isMatch;
	}
        
	private static void setFileBuilder(HealthScript healthTestScript, ExternalRunnable.File.Builder fileBuilder) {
		String scriptName = healthTestScript.getFileName();
		String scriptHealthTest= healthTestScript.getContent();
		fileBuilder.setFilename(scriptName);
		// getBytes encodes the script with the platform default charset.
		fileBuilder.setBuffer(ByteString.copyFrom(scriptHealthTest.getBytes()));
	}

    /**
     * Writes the file's content to ops/scripts/ under its short name.
     */
    private Dict getFileDict(PropertyFile propertyFile) {
        Dict.Builder dictBuilder = Dict.newBuilder();
        dictBuilder.setFileContent(propertyFile.getContent());
        dictBuilder.setDestination(Dict.TargetFile.newBuilder()
                .setPath("ops/scripts/" +propertyFile.getShortName())
                .build());
        return dictBuilder.build();
    }

	/**
	 * Returns null only when there are no custom package properties and the endpoint map is empty.
	 */
	private Dict getPropertiesDict() {
	    
        Dict.Builder dictBuilder = this.getPackagePropertiesDict();
        dictBuilder = this.addEndpointPropertiesDict(dictBuilder);
        return dictBuilder == null ? null : dictBuilder.build();
    }

    /**
     * The builder is created on the first entry, even if that entry is then skipped, so a
     * non-empty map always yields a non-null builder.
     */
    private Dict.Builder addEndpointPropertiesDict(Dict.Builder dictBuilder) {
        
        Set<Map.Entry<String, String>> propertiesEntrySet = endpointProperties.entrySet();
        
        for (Map.Entry<String, String> property : propertiesEntrySet) {
            
                if(dictBuilder == null){
                dictBuilder = Dict.newBuilder();
            }

            String key = property.getKey();
            String valueStr = property.getValue();

            if(key ==null || valueStr ==null){
                // Entries with a null key or value are logged and skipped rather than failing the
                // build.
                logger.warn("Couldn't create a pair. using null: key={}; value={}", key,valueStr );
                continue;
            }            

            Variant valueVariant = Variant.newBuilder().setStr(valueStr).build();
            Pair pair = Pair.newBuilder().setKey(key).setValue(valueVariant).build();
            dictBuilder.addValues(pair);
        }
        
        return dictBuilder;
    }

    /**
     * Returns null when no property is custom; one custom property is enough to create the
     * builder, even if its pair is then skipped.
     */
    private Dict.Builder getPackagePropertiesDict() {
        List<AgentPackageProperty> agentProperties = properties;
        Dict.Builder dictBuilder = null;
	for(AgentPackageProperty prop : agentProperties){
		// only custom properties are passed to the agent
		if(prop.getCustom() != null && prop.getCustom()){
			if(dictBuilder == null){
				dictBuilder = Dict.newBuilder();
			}

			String key = prop.getKey();
			String type = prop.getType();
			String valueStr = prop.getValue();

			if(key==null||valueStr==null){
				logger.warn("Couldn't create a pair for {} using null: key={}; value={}", agentPackage, key,valueStr );
				continue;
			}

			// Values whose type names a password are resolved through the secure-string service
			// before being sent.
			if(isPassword(type)){
				valueStr = decodeOnlyStrongEncryption(valueStr);
			}

			Variant valueVariant = Variant.newBuilder().setStr(valueStr).build();
			Pair pair = Pair.newBuilder().setKey(key).setValue(valueVariant).build();
			dictBuilder.addValues(pair);
		}
	}
        return dictBuilder;
    }

	/**
	 * Wraps the stored value in a SecureString and returns whatever the service reads for it.
	 */
	private String decodeOnlyStrongEncryption(String valueStr) {
		SecureString secureString = new SecureString(valueStr);
		valueStr = secureStringService.read(secureString);

		return valueStr;
	}

	/**
	 * Case-insensitive substring test, so types such as "Password" or "ADMIN_PASSWORD" both match;
	 * null is never a password.
	 */
	private boolean isPassword(String type) {
		return type != null && type.toUpperCase().contains("PASSWORD");

	}

}
