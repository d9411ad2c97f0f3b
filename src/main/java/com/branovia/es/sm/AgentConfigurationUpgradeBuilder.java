/*
 * Turns raw VLink settings into agent configuration protobuf messages. buildProto starts from the
 * basic config file and agent config held in the raw data, or from empty builders when either is
 * absent. It edits the monitor list and discovery settings in place on the nested builders, then
 * wraps the result in a VLinkConfigUpdate. buildGlobalThrottleProto copies three CPU settings into
 * a separate global throttle message. The isOldProtobuf flag must be set before building, because
 * the step helpers read it while the monitors are rewritten.
 */
package com.branovia.es.sm;

import static com.branovia.config.Monitors.EventHandler.HandlerType.CONDITIONAL_RESTART;
import static com.branovia.config.Monitors.Monitor.MonitorType.PROCESS_EXIT_MONITOR;
import static com.branovia.config.Monitors.Monitor.MonitorType.THROTTLER;

import com.branovia.config.Config.BasicConfigFile;
import com.branovia.config.Config.DiscoveryConfig;
import com.branovia.config.Monitors;
import com.branovia.config.Monitors.Monitor;
import com.branovia.config.Monitors.MonitorsList;
import com.branovia.config.Sandbox;
import com.branovia.config.Sandbox.GlobalThrottleCfg;
import com.branovia.config.Sandbox.ThrottleCfg;
import com.branovia.config.Sandbox.ThrottleCfg.ActionParams;
import com.branovia.config.VLinkConfigurationRawData;
import com.branovia.config.VagentConfig;
import com.branovia.config.VagentConfig.VAgentConfig;
import com.branovia.config.VagentConfig.VLinkConfigUpdate;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vlink.VlinkProtocol.VlinkConfigUpdateData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfigurationUpgradeBuilder {

	/**
	 * When true, exitThrottleStep and throttleStep leave each step's sustained time unset.
	 * Ladder-level sustained time is still forced to 5000. Defaults to false.
	 */
	private boolean isOldProtobuf = false;
	private final Logger log = LoggerFactory.getLogger(AgentConfigurationUpgradeBuilder.class);

	
	/**
	 * The basic config file builder is created first because createVagentConfigBuilder embeds it
	 * into the agent config.
	 */
	public VLinkConfigUpdate buildProto(VLinkConfigurationRawData vLinkData) {
		BasicConfigFile.Builder basicConfigFileBuilder  = createBasicConfigFileBuilder(vLinkData);
		VAgentConfig.Builder vagentConfigBuilder = createVagentConfigBuilder(vLinkData, basicConfigFileBuilder);

		VLinkConfigUpdate.Builder vlinkConfigUpdateBuilder = VagentConfig.VLinkConfigUpdate.newBuilder();
		vlinkConfigUpdateBuilder.setConfig(vagentConfigBuilder);
		return vlinkConfigUpdateBuilder.build();
	}

	public VlinkConfigUpdateData buildGlobalThrottleProto(VLinkConfigurationRawData vLinkData)
	{
        VlinkConfigUpdateData.Builder configUpdateData = VlinkProtocol.VlinkConfigUpdateData.newBuilder();
        configUpdateData.setGlobalThrottleCfg(getGlobalThrottleProto(vLinkData));
		
       return configUpdateData.build();
	}

	/**
	 * All three CPU values are unboxed directly, so each must be non-null in the raw data or a
	 * NullPointerException is thrown.
	 */
	private GlobalThrottleCfg getGlobalThrottleProto(VLinkConfigurationRawData vLinkData) {
		GlobalThrottleCfg.Builder globalThrottleCfgBuilder = GlobalThrottleCfg.newBuilder();
		globalThrottleCfgBuilder.setServerBusyThreshold(vLinkData.getCpuUtilizationBelow().longValue());	
		globalThrottleCfgBuilder.setThrottleEngageTimeSeconds(vLinkData.getCpuUtilizationPeriod().intValue());
		globalThrottleCfgBuilder.setThrottleDisengageTimeSeconds(vLinkData.getCpuDisengagePeriod().intValue());
		return globalThrottleCfgBuilder.build();
	}

	/**
	 * With no agent config in the raw data, the result carries only the config id. Otherwise it is
	 * a builder over the existing agent config. In both cases its basic config file is replaced
	 * with the supplied builder.
	 */
	private VAgentConfig.Builder createVagentConfigBuilder(VLinkConfigurationRawData vLinkData,
			BasicConfigFile.Builder basicConfigFileBuilder) {
		VAgentConfig agentConfig = vLinkData.getVagentConfig();
		VAgentConfig.Builder vagentConfigBuilder = null;
		if (agentConfig == null)
		{
			log.error(">>>> The agent config builder is NULL, setting new Builder with config id:" + vLinkData.getConfigId());
			vagentConfigBuilder = VAgentConfig.newBuilder();
			vagentConfigBuilder.setId(vLinkData.getConfigId());
		}
		else
			vagentConfigBuilder = agentConfig.toBuilder();

		vagentConfigBuilder.setVagentConfig(basicConfigFileBuilder);
		return vagentConfigBuilder;
	}

	/**
	 * Falls back to an empty config file when none is present, so monitors and discovery are then
	 * applied to an empty message.
	 */
	private BasicConfigFile.Builder createBasicConfigFileBuilder(VLinkConfigurationRawData vLinkData) {
		BasicConfigFile basicConfigFile = vLinkData.getBasicConfigFile();
		BasicConfigFile.Builder basicConfigFileBuilder = null;
		if (basicConfigFile == null)
		{
			log.error(">>>> The file config builder is NULL, setting new Builder");
			basicConfigFileBuilder = BasicConfigFile.newBuilder();
		}
		else
			basicConfigFileBuilder = vLinkData.getBasicConfigFile().toBuilder();

		// getVagentMonitorsBuilder returns the nested builder, so configureMonitors changes
		// basicConfigFileBuilder directly.
		configureMonitors(basicConfigFileBuilder.getVagentMonitorsBuilder(), vLinkData);
		configureAgentsDiscovery(basicConfigFileBuilder, vLinkData);
		return basicConfigFileBuilder;
	}

	/**
	 * When agent discovery is unsupported, any existing discovery config is left exactly as it
	 * was.
	 */
	private void configureAgentsDiscovery(BasicConfigFile.Builder basicConfigFileBuilder, VLinkConfigurationRawData vlinkData) {
		if (vlinkData.isSupportAgentDiscovery()) {
			DiscoveryConfig.Builder discoveryConfigBuilder = basicConfigFileBuilder.getDiscoveryConfigBuilder();
			discoveryConfigBuilder.setEnableScanning(vlinkData.isAgentsDiscoveryEnabled())
					.setScanIntervalMinutes(vlinkData.getAgentsDiscoveryIntervalMin());
		}
	}

	// Process exit monitors: set the restart limit, or when restart on fail is off, zero it or remove the monitor.
	// Throttlers: set the restart limit, the CPU and memory caps and the throttle ladders.
	private void configureMonitors(MonitorsList.Builder monitorsBuilder, VLinkConfigurationRawData vlinkConfigData) {
		// Indices are collected and removed after the loop, because removing inside it would shift
		// the positions that i still has to visit.
		List<Integer> toRemoveMonitors = new ArrayList<Integer>();
		
		for (int i = 0; i < monitorsBuilder.getMonitorList().size(); i++) {
			Monitor.Builder monitorBuilder = monitorsBuilder.getMonitorBuilder(i);
			if (PROCESS_EXIT_MONITOR.equals(monitorBuilder.getType())) {
				Boolean restartOnFail = vlinkConfigData.getRestartOnFail();
				// A null restartOnFail takes the else branch, the same as true.
				if (restartOnFail != null && !restartOnFail) {
					// Only the first handler is checked. If it has a restart config, its limit
					// becomes 0 and the monitor stays. Otherwise the whole monitor is queued for
					// removal.
					if (monitorBuilder.getHandlerCount() > 0 && monitorBuilder.getHandler(0).hasRestart()) {						
						monitorBuilder.getHandlerBuilder(0).getRestartBuilder().setLimit(0);	
					} else {
						toRemoveMonitors.add(i);
					}
				} else {
					for (int j = 0; j < monitorBuilder.getHandlerList().size(); j++) {
						Monitors.EventHandler.Builder handlerBuilder = monitorBuilder.getHandlerBuilder(j);
						// A null restart limit leaves every handler unchanged.
						if (vlinkConfigData.getRestartLimit() != null
								&& CONDITIONAL_RESTART.equals(handlerBuilder.getType())) {					
							// The restart config is copied, given the new limit and set back on
							// the handler, so its other restart fields are kept.
							Monitors.RestartConfig.Builder restartBuilder = handlerBuilder.getRestart().toBuilder();
							handlerBuilder.setRestart(restartBuilder
												.setLimit(vlinkConfigData.getRestartLimit())
												.build());						
						}
					}
				}
			} else if (THROTTLER.equals(monitorBuilder.getType())) {					
				// In throttlers, conditional restart handlers take the memory utilization value as
				// their limit, not the restart limit.
				if(vlinkConfigData.getRestartMemUtilization() != null) {
					for (int j = 0; j < monitorBuilder.getHandlerList().size(); j++) {
						Monitors.EventHandler.Builder handlerBuilder = monitorBuilder.getHandlerBuilder(j);
						if (CONDITIONAL_RESTART.equals(handlerBuilder.getType())) {				
							Monitors.RestartConfig.Builder restartBuilder = handlerBuilder.getRestart().toBuilder();
							handlerBuilder.setRestart(restartBuilder
												.setLimit(vlinkConfigData.getRestartMemUtilization())
												.build());						
						}
					}
				}
				// Unlike the per-ladder helpers, these lines unbox getThrottleCpu and
				// getThrottleMemory without a null check, so both must be set for any throttler
				// monitor.
				Sandbox.ThrottleCfg.Builder throttleBuilder = monitorBuilder.getThrottlerBuilder();
				throttleBuilder.setEnabled(vlinkConfigData.isCpuAndMemoryEnabled());
				throttleBuilder.setMaxCpuPercent(vlinkConfigData.getThrottleCpu().longValue());
				// Scaled by 1024, so a value of 512 is stored as 524288.
				throttleBuilder.setMaxMemoryKB(vlinkConfigData.getThrottleMemory() * 1024L);
				
				createThrottleLadder(throttleBuilder, vlinkConfigData);
			} 
		}
		
		// remove from the highest index down so earlier removals don't shift the later ones
		for (int i = toRemoveMonitors.size() - 1; i >= 0; i--) {
			monitorsBuilder.removeMonitor(toRemoveMonitors.get(i));
		}
		
	}

	// apply the configured values to the existing throttle ladders
	private void createThrottleLadder(ThrottleCfg.Builder throttleBuilder, VLinkConfigurationRawData vlinkData) {
		Long memory = vlinkData.getThrottleMemory();
		// Each ladder's sustained time is reset to 5000 before any counter-specific change.
		// Ladders with other counters receive only that change.
		for (int j = 0; j < throttleBuilder.getLaddersList().size(); j++) {
			ThrottleCfg.Ladder.Builder ladderBuilder = throttleBuilder.getLaddersBuilder(j);
			ladderBuilder.setSustainedTime(5000);
			// agent CPU ladder
			if (ThrottleCfg.Counter.CPU_AGENT.equals(ladderBuilder.getCounter())) {
				createCpuAgentThrottle(vlinkData, ladderBuilder);
			} // global CPU Machine Ladder
			// The CPU checks are separate ifs, while the memory ones form an else-if chain. A
			// ladder has one counter, so at most one helper runs for it.
			if (ThrottleCfg.Counter.CPU_MACHINE.equals(ladderBuilder.getCounter())) {
				createCpuMachineThrottle(vlinkData, ladderBuilder);
			}if (ThrottleCfg.Counter.MEM_AGENT_ABS.equals(ladderBuilder.getCounter())) {
				createMemAgentThrottle(memory, ladderBuilder);
			} // global Memory Machine Ladder
			else if (ThrottleCfg.Counter.MEM_MACHINE_P.equals(ladderBuilder.getCounter())) {
				createMemoryMachineThrottle(vlinkData, ladderBuilder);
			}
		}
	}

	/**
	 * Only NOTIFY steps change. For example, a utilization value of 80 gives a lower value of 20.
	 * A null value leaves the ladder untouched.
	 */
	private void createMemoryMachineThrottle(VLinkConfigurationRawData vlinkData,
			ThrottleCfg.Ladder.Builder ladderBuilder) {
		if (vlinkData.getMemUtilizationBelow() != null) {
			for (int k = 0; k < ladderBuilder.getStepsList().size(); k++) {
				ThrottleCfg.Step.Builder stepBuilder = ladderBuilder.getStepsBuilder(k);
				if (ThrottleCfg.Decision.NOTIFY.equals(stepBuilder.getDecision())) {
					// translate the used memory percent to free memory percent
					stepBuilder.setLowerValue(100L - vlinkData.getMemUtilizationBelow());
				}
			}
		}
	}

	/**
	 * Null memory leaves the ladder unchanged. Otherwise NOTIFY steps get memory times 1024, for
	 * example 2 becomes 2048.
	 */
	private void createMemAgentThrottle(Long memory, ThrottleCfg.Ladder.Builder ladderBuilder) {
		if (memory != null) {
			for (int k = 0; k < ladderBuilder.getStepsList().size(); k++) {
				ThrottleCfg.Step.Builder stepBuilder = ladderBuilder.getStepsBuilder(k);
				if (ThrottleCfg.Decision.NOTIFY.equals(stepBuilder.getDecision())) {
					stepBuilder.setLowerValue(memory * 1024L);
				}
			}
		}
	}

	/**
	 * FREE steps get an upper value of 10 and the disengage period. THROTTLE steps get the machine
	 * threshold, the engage period and the throttle CPU as their action percent.
	 */
	private void createCpuMachineThrottle(VLinkConfigurationRawData vlinkData, ThrottleCfg.Ladder.Builder ladderBuilder) {

		Long cpu = vlinkData.getThrottleCpu();
		
		for (int k = 0; k < ladderBuilder.getStepsList().size(); k++) {
			ThrottleCfg.Step.Builder stepBuilder = ladderBuilder.getStepsBuilder(k);
			
			// use the configured value if set, otherwise the ladder's own throttle threshold
			long machineThresholdValue = (vlinkData.getCpuUtilizationBelow() != null) ? vlinkData.getCpuUtilizationBelow().longValue() : Integer.parseInt(readMachineThreshold(ladderBuilder));
			
			// The threshold is never below the throttle CPU. For example, a threshold of 70 with a
			// throttle CPU of 85 becomes 85, while 90 with 85 stays 90.
			machineThresholdValue = (cpu != null) ? Math.max(machineThresholdValue, cpu.longValue()) : machineThresholdValue;
			if (ThrottleCfg.Decision.FREE.equals(stepBuilder.getDecision())) {
				exitThrottleStep(vlinkData.getCpuDisengagePeriod(), 10, stepBuilder);
			} else if (ThrottleCfg.Decision.THROTTLE.equals(stepBuilder.getDecision())) {
				throttleStep(vlinkData.getCpuUtilizationPeriod(), cpu, machineThresholdValue, stepBuilder);
			}
		}
	}

	/**
	 * Returns without changes when there is no maximum CPU utilization. Otherwise THROTTLE steps
	 * get the larger of that maximum and the throttle CPU. For example, a maximum of 60 with a
	 * throttle CPU of 75 gives 75.
	 */
	private void createCpuAgentThrottle(VLinkConfigurationRawData vlinkData, ThrottleCfg.Ladder.Builder ladderBuilder) {
		Long cpu = vlinkData.getThrottleCpu();
		if(vlinkData.getCpuUtilizationMax() == null)
			return;

		int propMaxValue = vlinkData.getCpuUtilizationMax().intValue();
		if (cpu != null && cpu > propMaxValue)
			propMaxValue = cpu.intValue();
		// FREE steps always receive 10 as their upper value. The loop never changes upperValue or
		// lowerValue.
		int upperValue = 10;
		int lowerValue = propMaxValue;
		for (int k = 0; k < ladderBuilder.getStepsList().size(); k++) {
			ThrottleCfg.Step.Builder stepBuilder = ladderBuilder.getStepsBuilder(k);
			if (ThrottleCfg.Decision.FREE.equals(stepBuilder.getDecision())) {
				exitThrottleStep(vlinkData.getCpuDisengagePeriod(), upperValue, stepBuilder);
			} else if (ThrottleCfg.Decision.THROTTLE.equals(stepBuilder.getDecision())) {
				throttleStep(vlinkData.getCpuUtilizationPeriod(), cpu, lowerValue, stepBuilder);
			}
		}
	}

	/**
	 * The upper value is always written. The sustained time is written only on the new protobuf
	 * and only when a period is given.
	 */
	private void exitThrottleStep(Long sustainTime, long upperValue,
			ThrottleCfg.Step.Builder stepBuilder) {
		stepBuilder.setUpperValue(upperValue);
		if(!isOldProtobuf() && sustainTime != null)
			stepBuilder.setSustainedTime(sustainTime.intValue());
	}

	/**
	 * ActionParams is replaced only when a throttle CPU is set. Otherwise any existing params on
	 * the step are kept.
	 */
	private void throttleStep(Long sustainTime, Long cpu, long lowerValue, ThrottleCfg.Step.Builder stepBuilder) {
		if(!isOldProtobuf() && sustainTime != null)
			stepBuilder.setSustainedTime(sustainTime.intValue());

		stepBuilder.setLowerValue(lowerValue);
		if(cpu != null)
			stepBuilder.setParams(ActionParams.newBuilder().setCpuPercent(cpu.longValue()));
	}

	/**
	 * Returns the lower value of the first THROTTLE step that has one, rounded to a whole number.
	 * It falls back to "100" when no such step exists. The caller turns the string back into a
	 * number with Integer.parseInt.
	 */
	private String readMachineThreshold(ThrottleCfg.Ladder.Builder ladderBuilder) {
		List<ThrottleCfg.Step> stepsList = ladderBuilder.getStepsList();
		if (stepsList != null) {
			for (ThrottleCfg.Step step : stepsList) {
				if (ThrottleCfg.Decision.THROTTLE.equals(step.getDecision()) && step.hasLowerValue()) {
					return String.valueOf(Math.round(step.getLowerValue()));
				}
			}
		}
		// default value 
		return "100";
	}

	public boolean isOldProtobuf() {
		return isOldProtobuf;
	}

	/**
	 * Takes effect only for builds started after this call, because the flag is read during ladder
	 * processing.
	 */
	public void setOldProtobuf(boolean isOldProtobuf) {
		this.isOldProtobuf = isOldProtobuf;
	}

}
