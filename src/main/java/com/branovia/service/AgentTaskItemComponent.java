/*
 * Turns an agent task item into the protobuf messages or the installer path that its task needs.
 * For the config messages, the item is loaded and skipped when it has no package. CPU throttle
 * settings, the package's property files and the endpoint's custom properties are then gathered,
 * and AgentConfigHelper builds the raw data. AgentConfigurationUpgradeBuilder converts that data
 * to protobuf, adjusted for the endpoint's connector version. The path lookup picks a package from
 * VaiService by task action and the endpoint's OS.
 */
package com.branovia.service;

import com.branovia.config.VLinkConfigurationRawData;
import com.branovia.config.VagentConfig;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.VaiService;
import com.branovia.dao.AgentTaskItemDao;
import com.branovia.dao.PropertyFileDao;
import com.branovia.es.sm.AgentConfigurationUpgradeBuilder;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.PropertyFile;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.packaging.VlinkVersion;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vlink.VlinkProtocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AgentTaskItemComponent {

    /**
     * Endpoints whose connector is older than this get the old protobuf layout.
     */
    private static final VlinkVersion V_2_2_3 = new VlinkVersion("2.2.3");
    /**
     * From this connector version on, agent discovery is turned on for tasks whose agent is named
     * "vlink".
     */
    private static final VlinkVersion V_3_7_0 = new VlinkVersion("3.7.0");
    private static final Logger logger = LoggerFactory.getLogger(AgentTaskItemComponent.class);

    @Autowired
    private AgentTaskItemDao agentTaskItemDao;
    @Autowired
    private AgentConfigHelper agentConfigHelper;
    @Autowired
    private VaiService vaiService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private PropertyFileDao propertyFileDao;
    @Autowired
    private CustomPropertiesJsonUtils customPropertiesJsonUtils;

    @Transactional(readOnly = true)
    public VagentConfig.VLinkConfigUpdate createVLinkConfigUpdateProto(Long agentTaskItemId) {
        // Null when the item has no package, and then null is returned with no config built.
        AgentTaskItem agentTaskItem = getAgentTaskItem(agentTaskItemId);
        if (agentTaskItem != null) {
            // The agent form of the update, given the task's endpoint so that its custom
            // properties reach the agent config.
            VLinkConfigurationRawData vLinkConfigUpdate = createConfigRawData(agentTaskItem.getAgentPackage(), false, agentTaskItem.getEndpointServer());
            return buildVLinkConfigUpdateProto(agentTaskItem, vLinkConfigUpdate);
        }

        return null;
    }

    /**
     * Gives null when the loaded item has no package, which callers treat as nothing to send. The
     * result of agentTaskItemDao.get is used without a null check.
     */
    private AgentTaskItem getAgentTaskItem(Long agentTaskItemId) {
        AgentTaskItem agentTaskItem = agentTaskItemDao.get(agentTaskItemId);
        AgentPackage agentPackage = agentTaskItem.getAgentPackage();
        if (agentPackage == null) {
            return null;
        }
        return agentTaskItem;
    }

    @Transactional(readOnly = true)
    public VlinkProtocol.VlinkConfigUpdateData createVlinkConfigUpdateDataProto(Long agentTaskItemId) {
        AgentTaskItem agentTaskItem = getAgentTaskItem(agentTaskItemId);
        if (agentTaskItem != null) {

            // The connector-wide update needs no endpoint, so null is passed and only properties
            // and throttle settings reach the helper.
            VLinkConfigurationRawData vLinkConfigUpdate = createConfigRawData(agentTaskItem.getAgentPackage(), true, null);
            return buildVlinkConfigUpdateData(vLinkConfigUpdate);
        }

        return null;
    }

    private VLinkConfigurationRawData createConfigRawData(AgentPackage agentPackage, boolean isVlinkConf, EndpointServer endpointServer) {
        Map<SettingsKeys, String> vlinkProperties = getVlinkProperties();

        List<PropertyFile> propertyFiles = propertyFileDao.findByPackage(agentPackage);

        List<AgentPackageProperty> properties = agentPackage.getProperties();

        // With no endpoint server, an empty map stands in so the helper never receives null
        // endpoint properties.
        Map<String, String> endpointProperties = Collections.emptyMap();
        if (endpointServer != null) {
            endpointProperties = customPropertiesJsonUtils.toMap(endpointServer.getProperties());
        }

        // The flag only picks which helper call is made; the data is gathered the same way for
        // both.
        if (isVlinkConf) {
            return agentConfigHelper.createVlinkConfigUpdate(properties, vlinkProperties);
        }
        return agentConfigHelper.createAgentConfigUpdate(agentPackage, properties, agentPackage.getAgentPackageHealthTestScripts(),
                propertyFiles, vlinkProperties, endpointServer, endpointProperties);
    }

    /**
     * Collects the three CPU throttling settings (engage percentage, engage period, disengage
     * period), each resolved by getVlinkProperty.
     */
    private Map<SettingsKeys, String> getVlinkProperties() {
        Map<SettingsKeys, String> vlinkProperties = new HashMap<>();
        vlinkProperties.put(SettingsKeys.engageTotalCpuMachinePrecentage, getVlinkProperty(SettingsKeys.engageTotalCpuMachinePrecentage));
        vlinkProperties.put(SettingsKeys.engageTotalCpuMachinePeriod, getVlinkProperty(SettingsKeys.engageTotalCpuMachinePeriod));
        vlinkProperties.put(SettingsKeys.disengageTotalCpuMachinePeriod, getVlinkProperty(SettingsKeys.disengageTotalCpuMachinePeriod));
        return vlinkProperties;
    }

    /**
     * The stored setting wins only when it exists and has a non-null value; otherwise the default
     * is kept, and that default may itself be null.
     */
    private String getVlinkProperty(SettingsKeys key) {
        String propertyValue = settingsService.getDefaultPropertyValue(key);
        SProperty propertyByKey = settingsService.getPropertyByKey(key);
        if (propertyByKey != null && propertyByKey.getValue() != null) {
            propertyValue = propertyByKey.getValue();
        }
        return propertyValue;
    }

    /**
     * For example, an endpoint that reports connector "2.1.0" gets the old protobuf layout. One
     * that reports "3.7.0" for an agent named "VLink" gets discovery support, set on the raw data
     * before buildProto reads it.
     */
    private VagentConfig.VLinkConfigUpdate buildVLinkConfigUpdateProto(AgentTaskItem agentTaskItem, VLinkConfigurationRawData vLinkConfigUpdate) {
        AgentConfigurationUpgradeBuilder configureBuilder = new AgentConfigurationUpgradeBuilder();
        EndpointServer endpointServer = agentTaskItem.getEndpointServer();
        String vlinkVersionStr = endpointServer.getVlinkVersion();
        VlinkVersion vlinkVersion = new VlinkVersion(vlinkVersionStr);
        if (vlinkVersion.compareTo(V_2_2_3) < 0) {
            configureBuilder.setOldProtobuf(true);
        }
        // The name check ignores letter case, and a task item with no agent never turns discovery
        // on.
        if (vlinkVersion.compareTo(V_3_7_0) >= 0 && agentTaskItem.getAgent() != null && "vlink".equalsIgnoreCase(agentTaskItem.getAgent().getName())) {
            vLinkConfigUpdate.setSupportAgentDiscovery(true);
        }
        return configureBuilder.buildProto(vLinkConfigUpdate);
    }

    private VlinkProtocol.VlinkConfigUpdateData buildVlinkConfigUpdateData(VLinkConfigurationRawData vLinkConfigUpdate) {
        AgentConfigurationUpgradeBuilder configureBuilder = new AgentConfigurationUpgradeBuilder();

        // Only the global throttle part of the raw data is turned into the connector-level
        // message.
        return configureBuilder.buildGlobalThrottleProto(vLinkConfigUpdate);
    }

    /**
     * RECONFIGURE_VLINK gives null, since that task sends no package. UPGRADE_VLINK looks up the
     * "vlink" package at the task agent's version. Every other action uses the package's agent
     * name and version. Each lookup matches the endpoint's OS family, architecture and name, and
     * gives null with a warning when nothing matches.
     */
    @Transactional
    public String findPackageUrlForAgentTaskItem(Long agentTaskItemId) {
        AgentTaskItem agentTaskItem = agentTaskItemDao.get(agentTaskItemId);
        AgentTaskAction action = agentTaskItem.getTask().getAction();
        if (AgentTaskAction.RECONFIGURE_VLINK.equals(action)) {
            // no package in vlink config sending
            return null;
        }

        EndpointServer endpointServer = agentTaskItem.getEndpointServer();
        if (AgentTaskAction.UPGRADE_VLINK.equals(action)) {
            // The version comes from the task item's agent, not from any package, because a
            // connector upgrade may have no package attached.
            Vai vai = vaiService.readBy(endpointServer.getOsFamily(), endpointServer.getOsArchitecture(), endpointServer.getOsName(), "vlink", agentTaskItem.getAgent().getVersion());
            if (vai == null) {
                logger.warn("No vai package was found for OS {} while trying to upgrade connector version", endpointServer.getGuestOSFullName());
                return null;
            }
            return vai.getPath();
        }

        AgentPackage agentPackage = agentTaskItem.getAgentPackage();
        if (agentPackage == null) {
            return null;
        }

        Vai vai = vaiService.readBy(endpointServer.getOsFamily(), endpointServer.getOsArchitecture(), endpointServer.getOsName(), agentPackage.getAgent().getName(), agentPackage.getAgent().getVersion());
        if (vai == null) {
            logger.warn("No package with name {} and version {} was found", agentPackage.getAgent().getName(), agentPackage.getAgent().getVersion());
            return null;
        }

        return vai.getPath();
    }
}
