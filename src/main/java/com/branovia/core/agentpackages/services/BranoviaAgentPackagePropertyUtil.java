/*
 * Builds the default property list for a new package from the first tool version that
 * readBranoviaOrderByVersion returns. Each variable of each of that version's Vais becomes a
 * custom property carrying the variable's default value. Properties are collected in a map keyed
 * by variable id, so a repeated id keeps the last one seen. CORE_SERVER_URL is then overwritten
 * from the current settings. With no tool versions, a warning is logged and IllegalStateException
 * is thrown.
 */
package com.branovia.core.agentpackages.services;

import static com.branovia.core.localization.services.Messages.message;

import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AgentPackageProperty;
import com.branovia.packaging.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranoviaAgentPackagePropertyUtil {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private ToolVersionService toolVersionService;

    public List<AgentPackageProperty> readDefaults() {
        Map<String, AgentPackageProperty> map = new HashMap<>();

        // Only the first element is used, so which version supplies the defaults depends on the
        // ordering this service returns.
        List<ToolVersionBo> toolVersionBos = toolVersionService.readBranoviaOrderByVersion();
        if (!toolVersionBos.isEmpty()) {
            ToolVersionBo toolVersionBo = toolVersionBos.get(0);
            ToolVersion tool = toolVersionBo.getToolVersion();
            List<Vai> vais = tool.getVais();
            for (Vai vai : vais) {
                List<Variable> variables = vai.getVariables();
                for (Variable variable : variables) {
                    AgentPackageProperty property = toAgentPackageProperty(variable);
                    // A duplicate id replaces the earlier property; the result holds one entry per
                    // id in HashMap order, not declaration order.
                    map.put(property.getKey(), property);
                }
            }
            List<AgentPackageProperty> result = new ArrayList<>(map.values());
            setDynamicProperties(result);
            return result;
        }

        if (logger.isWarnEnabled()) {
            logger.warn("Couldn't read default configurations ");
        }
        throw new IllegalStateException(message("service_branovia_service_not_found"));
    }

    /**
     * The URL is read from settings on every call, so it replaces the variable's default with the
     * currently configured value.
     */
    private void setDynamicProperties(List<AgentPackageProperty> properties) {
        for (AgentPackageProperty packageProperty : properties) {
            if (packageProperty.getKey().equals("CORE_SERVER_URL")) {
                packageProperty.setValue(settingsService.getSProperties().getCoreServerURL());
            }
        }
    }

    private AgentPackageProperty toAgentPackageProperty(Variable variable) {
        AgentPackageProperty agentPackageProperty = new AgentPackageProperty();
        agentPackageProperty.setValue(variable.getDefaultValue());
        agentPackageProperty.setKey(variable.getId());
        // The type is kept as the toString text of the variable's type, and every default is
        // flagged custom.
        agentPackageProperty.setType(variable.getType().toString());
        agentPackageProperty.setCustom(true);
        return agentPackageProperty;
    }
}
