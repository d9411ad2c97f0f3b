/*
 * Builds the raw configuration data for an agent package, or for the connector alone, by passing
 * package properties, settings and endpoint data to VlinkConfigurationRawFactory, with this helper
 * handed in as a collaborator. It also indexes properties by key and parses property values to
 * Long or Boolean, giving null when the key or its value is missing.
 */
package com.branovia.service;

import com.branovia.config.VLinkConfigurationRawData;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.EndpointServer;
import com.branovia.model.PropertyFile;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.properties.BranoviaProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentConfigHelper {
    static final String DEFAULT_VAGENT_CONFIG = "/vagent.cfg";
    static final String VAGENT_CONFIG_ADDITION_FOR_LOG_COLLECTION = "/vagent.addition-for-log-collection.cfg";

    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Builds the agent-side configuration. The script timeout and the log-collection flag are read
     * from BranoviaProperties on every call, so changes to them apply to the next update.
     */
    public VLinkConfigurationRawData createAgentConfigUpdate(AgentPackage agentPackage, List<AgentPackageProperty> properties, List<AgentPackageHealthScript> AgentPackageHealthScriptlist,
                                                             List<PropertyFile> propertyFiles, Map<SettingsKeys, String> vlinkProperties, EndpointServer endpointServer, Map<String, String> endpointProperties) {

        VlinkConfigurationRawFactory factory = new VlinkConfigurationRawFactory(agentPackage, properties, AgentPackageHealthScriptlist, propertyFiles, this,
                vlinkProperties, endpointServer, endpointProperties, secureStringService, branoviaProperties.getScriptTimeoutInMinutes(),
                branoviaProperties.getShouldCollectAgentLogs());

        return factory.createForAgent();
    }

    public VLinkConfigurationRawData createVlinkConfigUpdate(List<AgentPackageProperty> properties, Map<SettingsKeys, String> vlinkProperties) {
        // The connector-only update takes just the package properties and the settings map: no
        // package, health scripts, property files or endpoint data.
        VlinkConfigurationRawFactory factory = new VlinkConfigurationRawFactory(properties, this, vlinkProperties, secureStringService);

        return factory.createVlinkUpdateData();
    }

    /**
     * Keys are taken as they are, so if two properties share a key, the later one in the list
     * replaces the earlier one.
     */
    public Map<String, AgentPackageProperty> toMap(List<AgentPackageProperty> properties) {
        Map<String, AgentPackageProperty> map = new HashMap<>();
        for (AgentPackageProperty property : properties) {
            map.put(property.getKey(), property);
        }

        return map;
    }

    /**
     * Gives null for a missing key, a null value or text that Long.valueOf rejects. For example,
     * "30" gives 30L, while "30s" or "" give null rather than an exception.
     */
    public Long getLongProperty(Map<String, AgentPackageProperty> agentProperties, String key) {
        Long result = null;
        AgentPackageProperty prop = agentProperties.get(key);
        if (prop != null && prop.getValue() != null)
            try {
                result = Long.valueOf(prop.getValue());
            } catch (NumberFormatException ignored) {
            }

        return result;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" or "1"
     * gives false. Null comes back only when the key or its value is missing.
     */
    public Boolean getBooleanProperty(Map<String, AgentPackageProperty> agentProperties, String key) {
        Boolean result = null;
        AgentPackageProperty prop = agentProperties.get(key);
        if (prop != null && prop.getValue() != null)
            try {
                result = Boolean.valueOf(prop.getValue());
            } catch (NumberFormatException ignored) {
            }

        return result;
    }

}
