/*
 * Rebuilds agent packages on the server from files fetched from endpoints. storeVaiFile registers
 * a vai package as a tool under the system user, then asks the utility to fetch the agent's
 * configuration. storeConfig unpacks that configuration and turns it into a new package with
 * custom, throttler, log-level and default properties. While the agent already has a package with
 * that name, it renames the package with a random suffix, then links it to the endpoint's vAgent
 * installation. Both methods log failures instead of rethrowing them.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.config.Monitors;
import com.branovia.config.VagentConfig;
import com.branovia.core.agents.VaiExistsException;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.LogLevel;
import com.branovia.packaging.VaiPackage;
import com.branovia.packaging.VariableType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgentPackageRecoveryServiceImpl implements AgentPackageRecoveryService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private LogService logService;
    @Autowired
    private ToolService toolService;
    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private EndpointVagentDao endpointVagentDao;
    @Autowired
    private NewAgentPackageService agentPackageService;
    @Autowired
    private ZipUtils zipUtils;
    @Autowired
    private AgentPackageRecoveryUtilImpl utility;
    @Autowired
    private BranoviaProperties branoviaProperties;
    private final Random rnd = new Random();

    @Override
    @Transactional
    @PermitAll
    public void storeVaiFile(File resultFile, FileTaskKeys.VAgentPackageKey key) {
        // The stream must stay open for the whole createOrAdd call, because the tool content is
        // read from it inside the system-user block.
        try (InputStream inputStream = new FileInputStream(resultFile)) {
            VaiPackage vaiPackage = new VaiPackage(resultFile);
            runAsSystemUser(() -> {
                try {
                    // An existing vai is not an error: the exception is ignored so the
                    // configuration request below still goes out.
                    toolService.createOrAdd(vaiPackage.getPackageId().getMetaData().getId().getUniqueName(), inputStream);
                } catch (VaiExistsException e) {
                    // do nothing
                }
            });
            utility.sendDownloadConfigCommand(key.getEndpointServerId(), key.getAgentIfExists());
        } catch (Exception e) {
            // Any failure, including one in the configuration request, is only logged, and the
            // caller sees normal completion.
            logger.error("Cannot create tool for vai: " + resultFile.getAbsolutePath(), e);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void storeConfig(File configFile, FileTaskKeys.VAgentConfigKey key) {
        runAsSystemUser(() -> {
            try {
                AgentPackage agentPackage = createDetachedAgentPackageFromConfigFile(configFile);
                agentPackage.setAgent(key.getAgentIfExists());
                agentPackage.setComment(Messages.message("service_created_automatically"));
                // store original names
                String fullName = agentPackage.getFullName();
                // Captured before create so that a rename can be detected afterwards by comparing
                // config ids.
                String configId = agentPackage.getConfigId();
                String name = agentPackage.getName();
                boolean hasExistingPackageWithSameName = true;
                // Each retry suffixes the original name, not the previous attempt: "web" becomes
                // "web_4821" and, if that is taken too, "web_377". The loop ends only when a free
                // name is found.
                while (hasExistingPackageWithSameName) {
                    if (!hasPackageWithNameForAgent(agentPackage)) {
                        // The returned instance replaces the local one, and the vAgent link and
                        // the comparison below use its full name and config id.
                        agentPackage = agentPackageService.create(agentPackage);
                        hasExistingPackageWithSameName = false; // exit the loop
                    } else {
                        // generate new name for a new package
                        agentPackage.setName(generateName(name));
                        // continue iteration to check
                    }
                }
                EndpointVagent vAgent = readVAgent(key);
                vAgent.setAgentPackage(agentPackage);
                vAgent.setAgentPackageFullName(agentPackage.getFullName());
                // A differing config id means the created package no longer matches the id read
                // from the file. The change is then written to the audit log with the old and new
                // full names, and an activity is queued to update the vAgent's config id.
                if (!configId.equals(agentPackage.getConfigId())) {
                    EndpointServer server = vAgent.getEndpointServer();
                    logService.log(LogLevel.INFO
                            , server.getObjectDescription()
                            , server.getMachineId()
                            , Messages.message("recover.config.name.changed")
                            , Messages.message("recover.config.details", fullName, agentPackage.getFullName())
                            , systemUserService.readSystemUser());
                    utility.setConfigId(vAgent);
                }
            } catch (Exception e) {
                // Exceptions inside the system-user block are caught here, so none reaches
                // runAsSystemUser.
                logger.error("Cannot store config for agent: " + key.getAgentIfExists(), e);
            }
        });
    }

    /**
     * Returns True if the passed package is associated with agent
     * that already has a package with the same name.
     */
    private boolean hasPackageWithNameForAgent(AgentPackage p) {
        // Any non-empty result counts as a clash; a null result is treated as no clash.
        List<AgentPackage> agentPackages = agentPackageService.readByAgentNameAgentNameNotSecured(p.getName(), p.getAgent().getName());
        return agentPackages != null && !agentPackages.isEmpty();
    }

    private EndpointVagent readVAgent(FileTaskKeys.VAgentConfigKey key) {
        // The agent comes from the key and must be non-null here; the installation is matched on
        // server, agent name and agent version.
        EndpointServer es = endpointServerService.readByIdNotSecuredAndVerifyExistence(key.getEndpointServerId());
        Agent agent = key.getAgentIfExists();
        return endpointVagentDao.getAgentInstallation(es, agent.getName(), agent.getVersion());
    }

    private String generateName(String name) {
        // nextInt(9999) + 1 yields a suffix from 1 to 9999.
        return name + "_" + (rnd.nextInt(9999) + 1);
    }

    /**
     * Builds a package that has not been saved yet; storeConfig fills in its agent and comment.
     */
    private AgentPackage createDetachedAgentPackageFromConfigFile(File configFilesZip) throws IOException {
        File vAgentConfigFile = extractVAgentConfigFile(configFilesZip);
        try {
            VagentConfig.VAgentConfig vAgentConfig;
            try (InputStream configStream = new FileInputStream(vAgentConfigFile)) {
                vAgentConfig = VagentConfig.VAgentConfig.parseFrom(configStream);
            }
            // The config id holds the name and revision joined by the last underscore.
            String[] nVersion = extractNameRevision(vAgentConfig.getId());
            return new AgentPackage()
                    .setName(nVersion[0])
                    .setRevision(nVersion[1])
                    .setCustomConfigType(CustomConfigType.PROPERTIES)
                    .setProperties(createProperties(vAgentConfig));
        } finally {
            // Deletes the temporary extraction directory, whether or not reading the config succeeded.
            FileUtils.deleteDirectory(vAgentConfigFile.getParentFile());
        }
    }

    /**
     * Custom properties come first, then throttler and log-level values read from the config, then
     * any defaults not already supplied. The working set of default names is a copy, so removing
     * names from it leaves the configured defaults map unchanged.
     */
    private List<AgentPackageProperty> createProperties(VagentConfig.VAgentConfig vAgentConfig) {
        List<AgentPackageProperty> properties = new ArrayList<>();
        // Only the first custom-args entry is read. A pair whose value is neither a number nor a
        // string throws here, outside the try below, and aborts the whole store.
        for (final VagentConfig.Pair p : vAgentConfig.getVagentCustomArgs(0).getValuesList()) {
            final AgentPackageProperty property = new AgentPackageProperty()
                    .setKey(p.getKey())
                    .setValue(extractValue(p.getValue()))
                    .setType(extractType(p.getValue()))
                    .setCustom(true);
            properties.add(property);
        }
        try {
            Map<String, String> defaults = branoviaProperties.getAgentPackagePropertiesDefaults();
            Set<String> defaultPropertiesNames = new HashSet<>(defaults.keySet());
            addThrottlerProperties(vAgentConfig, properties, defaultPropertiesNames);
            addLogLevelProperty(vAgentConfig, properties, defaultPropertiesNames);
            // This call must run last: it adds every default name still left in the set after the
            // two steps above have removed the ones they filled.
            completeDefaultProperties(properties, defaults, defaultPropertiesNames);
        }
        catch(Exception ex) {
            // A failure in this block keeps the properties added so far and skips the rest,
            // including any remaining defaults.
            logger.error("One or more properties not found in config");
        }
        return properties;
    }

    private void completeDefaultProperties(List<AgentPackageProperty> properties, Map<String, String> defaults, Set<String> defaultPropertiesNames) {
        if(defaults != null) {
            for(String propertyName : defaultPropertiesNames) {
                // Defaults become non-custom properties with no type set.
                properties.add(createProperty(propertyName, defaults.get(propertyName)));
            }
        }
    }

    private AgentPackageProperty createProperty(String name, String value) {
        return new AgentPackageProperty().setKey(name).setValue(value).setCustom(false);
    }

    private void addLogLevelProperty(VagentConfig.VAgentConfig vAgentConfig, List<AgentPackageProperty> properties, Set<String> defaultPropertiesNames) {
        // Log level is always taken from the config, so its default is dropped.
        properties.add(createProperty("log_level", vAgentConfig.getVagentConfig().getLogConfigEx().getLevel()));
        defaultPropertiesNames.remove("log_level");
    }

    private void addThrottlerProperties(VagentConfig.VAgentConfig vAgentConfig, List<AgentPackageProperty> properties, Set<String> defaultPropertiesNames) {
        Monitors.Monitor monitor = findMonitor(vAgentConfig, "THROTTLER");
        // Without a throttler monitor the three names stay in the set, so their defaults are used
        // instead.
        if(monitor != null) {
            properties.add(createProperty("memory_and_cpu_selection", String.valueOf(monitor.getThrottler().getEnabled())));
            defaultPropertiesNames.remove("memory_and_cpu_selection");

            // The cast drops the fractional part, so 75.9 becomes "75".
            properties.add(createProperty("cpu", String.valueOf((int) monitor.getThrottler().getMaxCpuPercent())));
            defaultPropertiesNames.remove("cpu");

            // Converts kilobytes to whole megabytes, truncated: 524800 KB gives "512".
            properties.add(createProperty("memory", String.valueOf((int) (monitor.getThrottler().getMaxMemoryKB() / 1024))));
            defaultPropertiesNames.remove("memory");
        }
    }

    private Monitors.Monitor findMonitor(VagentConfig.VAgentConfig vAgentConfig, String type) {
        for(Monitors.Monitor monitor : vAgentConfig.getVagentConfig().getVagentMonitors().getMonitorList()) {
            // Compares the enum constant's name, so the type string must match it exactly,
            // including case; the first match wins.
            if(type.equals(monitor.getType().name())) {
                return monitor;
            }
        }
        return null;
    }

    private String extractType(VagentConfig.Variant value) {
        // Number is checked before string, so a variant carrying both is typed NUMBER;
        // extractValue uses the same order, so value and type agree.
        if (value.hasNumber()) {
            return VariableType.NUMBER.name();
        } else if (value.hasStr()) {
            return VariableType.STRING.name();
        } else {
            throw new IllegalArgumentException("Unknown property type");
        }
    }

    private String extractValue(VagentConfig.Variant value) {
        if (value.hasNumber()) {
            return String.valueOf(value.getNumber());
        } else if (value.hasStr()) {
            return value.getStr();
        } else {
            throw new IllegalArgumentException("Unknown property type");
        }
    }

    private String[] extractNameRevision(String id) {
        // Splits at the last underscore: "backup_agent_3" gives name "backup_agent" and revision
        // "3". An id with no underscore keeps the whole id as the name and an empty revision.
        String name = id;
        String revision = "";
        int underscoreInd = id.lastIndexOf('_');
        if (underscoreInd > -1) {
            name = id.substring(0, underscoreInd);
            revision = id.substring(underscoreInd + 1);
        }
        return new String[]{name, revision};
    }

    private File extractVAgentConfigFile(File configFilesZip) throws IOException {
        // Each call unzips into a fresh temporary directory, which the caller deletes after
        // parsing.
        File extractedToDir = Files.createTempDirectory("config_zip_extracted_").toFile();
        zipUtils.unzip(configFilesZip, extractedToDir, null);
        // Only this entry of the archive is used; opening it fails if the archive did not contain
        // it.
        return new File(extractedToDir, "VAgentConfig.cfg.bin");
    }

    private void runAsSystemUser(Runnable runnable) {
        // invokeSecured takes a callback that returns a value, so the runnable is wrapped and null
        // is returned; the work runs as the system user.
        loginTemplate.invokeSecured(() -> {
            runnable.run();
            return null; // just to avoid void return mess
        }, systemUserService.readSystemUser());
    }
}
