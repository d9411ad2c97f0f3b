package com.branovia.config;

import java.io.Serializable;

/**
 * Raw data for creating VLinkConfiguration objects.
 *
 */
public class VLinkConfigurationRawData implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     * Changing it breaks reading previously serialized data.
     */
    private static final long serialVersionUID = -2779914604117730770L;
    private String logLevel;
    private String configId;
    private Config.BasicConfigFile basicConfigFile;
    private VagentConfig.VAgentConfig vagentConfig;
    private Boolean restartOnFail;
    /**
     * Wrapper types let each limit stay null when not set, which is distinct from zero.
     */
    private Integer restartLimit;
    private Integer restartMemUtilization;
    private Long throttleCpu;
    private Long throttleMemory;
    private Long memUtilizationBelow;
    private Long cpuUtilizationBelow;
    private Long cpuUtilizationPeriod;
    private Long cpuDisengagePeriod;
    private Long cpuUtilizationMax;
    private boolean cpuAndMemoryEnabled;
    /** - if true, an agent discovery query will take place periodically according to {@link #agentsDiscoveryIntervalMin} */
    private boolean agentsDiscoveryEnabled = true;
    /** - the time between agent discovery queries, in minutes */
    private int agentsDiscoveryIntervalMin = 5;

    /**
     * Defaults to false, independently of agentsDiscoveryEnabled, which defaults to true.
     */
    private boolean supportAgentDiscovery = false;

    public boolean isSupportAgentDiscovery() {
        return supportAgentDiscovery;
    }

    public void setSupportAgentDiscovery(boolean supportAgentDiscovery) {
        this.supportAgentDiscovery = supportAgentDiscovery;
    }
    /**
     * The agent log level
     * @return
     */
    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String id) {
        this.configId = id;
    }

    public Config.BasicConfigFile getBasicConfigFile() {
        return basicConfigFile;
    }

    public void setBasicConfigFile(Config.BasicConfigFile cfBuilder) {
        this.basicConfigFile = cfBuilder;
    }

    public void setVagentConfig(VagentConfig.VAgentConfig acBuilder) {
        this.vagentConfig = acBuilder;
    }

    public VagentConfig.VAgentConfig getVagentConfig() {
        return vagentConfig;
    }

    /**
     * @return the restartOnFail
     */
    public Boolean getRestartOnFail() {
        return restartOnFail;
    }

    /**
     * @param restartOnFail the restartOnFail to set
     */
    public void setRestartOnFail(Boolean restartOnFail) {
        this.restartOnFail = restartOnFail;
    }

    /**
     * @param restartLimit the restartLimit to set
     */
    public void setRestartLimit(Integer restartLimit) {
        this.restartLimit = restartLimit;
    }

    /**
     * @return the restartLimit
     */
    public Integer getRestartLimit() {
        return restartLimit;
    }

    /**
     * @param restartMemUtilization the restartMemUtilization to set
     */
    public void setRestartMemUtilization(Integer restartMemUtilization) {
        this.restartMemUtilization = restartMemUtilization;
    }

    /**
     * @return the restartMemUtilization
     */
    public Integer getRestartMemUtilization() {
        return restartMemUtilization;
    }

    /**
     * @param throttleCpu the throttleCpu to set
     */
    public void setThrottleCpu(Long throttleCpu) {
        this.throttleCpu = throttleCpu;
    }

    /**
     * @return the throttleCpu
     */
    public Long getThrottleCpu() {
        return throttleCpu;
    }

    /**
     * @param throttleMemory the throttleMemory to set
     */
    public void setThrottleMemory(Long throttleMemory) {
        this.throttleMemory = throttleMemory;
    }

    /**
     * @return the throttleMemory
     */
    public Long getThrottleMemory() {
        return throttleMemory;
    }

    /**
     * @param memUtilizationBelow the memUtilizationBelow to set
     */
    public void setMemUtilizationBelow(Long memUtilizationBelow) {
        this.memUtilizationBelow = memUtilizationBelow;
    }

    /**
     * @return the memUtilizationBelow
     */
    public Long getMemUtilizationBelow() {
        return memUtilizationBelow;
    }

    /**
     * @param cpuUtilizationBelow the cpuUtilizationBelow to set
     */
    public void setCpuUtilizationBelow(Long cpuUtilizationBelow) {
        this.cpuUtilizationBelow = cpuUtilizationBelow;
    }

    /**
     * @return the cpuUtilizationBelow
     */
    public Long getCpuUtilizationBelow() {
        return cpuUtilizationBelow;
    }

    /**
     * @param cpuUtilizationMax the cpuUtilizationMax to set
     */
    public void setCpuUtilizationMax(Long cpuUtilizationMax) {
        this.cpuUtilizationMax = cpuUtilizationMax;
    }

    /**
     * @return the cpuUtilizationMax
     */
    public Long getCpuUtilizationMax() {
        return cpuUtilizationMax;
    }
    /**
     * Set the Cpu Disengage Period (period of time over cpuUtilizationMax to stop throttling)
     * @param cpuDisengagePeriod
     */
    public void setCpuDisengagePeriod(Long cpuDisengagePeriod) {
        this.cpuDisengagePeriod = cpuDisengagePeriod;
    }

    /**
     * @return Cpu Disengage Period (period of time over cpuUtilizationMax to stop throttling)
     */
    public Long getCpuDisengagePeriod() {
        // Returns null when no period has been set, so callers must handle that.
        Long result = null;
        if (null != cpuDisengagePeriod) {
            result = cpuDisengagePeriod;
        }
        return result;
    }
    /**
     * @param cpuUtilizationPeriod the cpuUtilizationPeriod to set
     */
    public void setCpuUtilizationPeriod(Long cpuUtilizationPeriod) {
        this.cpuUtilizationPeriod = cpuUtilizationPeriod;
    }

    /**
     * @return the cpuUtilizationPeriod
     */
    public Long getCpuUtilizationPeriod() {
        Long result = null;
        if (null != cpuUtilizationPeriod) {
            result = cpuUtilizationPeriod;
        }
        return result;
    }

    /**
     * @param val Set whether to enable or disable memory and cpu settings in XML
     */
    public void setCpuAndMemoryEnabled(boolean val) {
        cpuAndMemoryEnabled = val;
    }

    /**
     * @return true if memory and cpu settings in XML are enabled.
     */
    public boolean isCpuAndMemoryEnabled() {
        return cpuAndMemoryEnabled;
    }

    /**
     * @return - if true, an agent discovery query will take place periodically according to {@link #agentsDiscoveryIntervalMin}
     */
    public boolean isAgentsDiscoveryEnabled() {
        return this.agentsDiscoveryEnabled;
    }

    /**
     * if true, an agent discovery query will take place periodically according to {@link #agentsDiscoveryIntervalMin}
     *
     * @param agentsDiscoveryEnabled
     */
    public VLinkConfigurationRawData setAgentsDiscoveryEnabled(boolean agentsDiscoveryEnabled) {
        // Returns this so calls can be chained, unlike most setters here.
        this.agentsDiscoveryEnabled = agentsDiscoveryEnabled;
        return this;
    }

    /**
     * @return - if {@link #agentsDiscoveryEnabled}, this is the interval between agent discovery queries
     */
    public int getAgentsDiscoveryIntervalMin() {
        return agentsDiscoveryIntervalMin;
    }

    /**
     * if {@link #agentsDiscoveryEnabled}, this is the interval between agent discovery queries
     *
     * @param agentsDiscoveryIntervalMin
     */
    public VLinkConfigurationRawData setAgentsDiscoveryIntervalMin(int agentsDiscoveryIntervalMin) {
        this.agentsDiscoveryIntervalMin = agentsDiscoveryIntervalMin;
        return this;
    }

    /**
     * Uses only configId, in line with equals. A null configId gives 31, and otherwise the result
     * is 31 + configId.hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((configId == null) ? 0 : configId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a parent instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VLinkConfigurationRawData other = (VLinkConfigurationRawData) obj;
        // Two distinct objects with a null configId are never equal. The same instance still
        // equals itself through the identity check above.
        if (configId == null) {
            return false;
        } else if (other.getConfigId() == null) {
            return false;
        } else {
            return configId.equals(other.getConfigId());
        }
    }
}
