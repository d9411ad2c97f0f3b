/*
 * Supplies the query Filter objects that select endpoint servers by power state, management state,
 * health and installed tool. Each filter is a JSON query string using $and, $or and $in operators.
 * The fixed filters are built once as static constants, and each call returns the same shared
 * instance. The two tool filters build a new Filter on each call by inserting the tool name into a
 * template.
 */
package com.branovia.core.endpoints.services;

import com.branovia.model.AgentPackage;
import com.branovia.queryengine.entities.Filter;

import org.springframework.stereotype.Component;

@Component
public class EndpointServerCommonFilters {
    private static final String TOOL_NAME_PLACE_HOLDER = "{name}";
    private static final String TOOL_FILTER_TEMPLATE = "{\"$and\":[{\"powerState\":\"ON\"},{\"agentName\":\"" + TOOL_NAME_PLACE_HOLDER + "\"}]}";
    /**
     * A server matches only if it is powered on and one object holds both the agentName and
     * installationStatus Running, so both must be true. It must also have vlinkState CONNECTED or
     * installationType equal to the AGENT_LESS constant's string form.
     */
    private static final String RUNNING_TOOL_FILTER_TEMPLATE = "{\"$and\":[{\"powerState\":\"ON\"},{\"agentName\":\"" + TOOL_NAME_PLACE_HOLDER + "\",\"installationStatus\":\"Running\"},{\"$or\":[{\"vlinkState\":\"CONNECTED\"},{\"installationType\":\"" + AgentPackage.Type.AGENT_LESS + "\"}]}]}";
    private static final Filter POWER_STATE_ON_FILTER = new Filter("{\"powerState\":\"ON\"}");
    private static final Filter POWER_STATE_OFF_FILTER = new Filter("{\"powerState\":\"OFF\"}");
    private static final Filter OK_FILTER = new Filter("{\"powerState\":\"ON\", \"status\":\"OK\", \"vlinkStatus\":\"INSTALLED\", \"vlinkState\":\"CONNECTED\"}");
    /**
     * Counts agentless servers as managed even when their vlinkStatus is not INSTALLED.
     */
    private static final Filter MANAGED_FILTER = new Filter("{\"$or\":[{\"vlinkStatus\":\"INSTALLED\"},{\"installationType\":\"" + AgentPackage.Type.AGENT_LESS + "\"}]}");
    /**
     * The $in list holds null so that servers with no vlinkStatus at all count as unmanaged, as
     * well as those marked NOT_INSTALLED.
     */
    private static final Filter UNMANAGED_AND_ON_SERVERS_FILTER = new Filter("{\"$and\":[{\"powerState\":\"ON\"},{\"vlinkStatus\":{\"$in\":[\"NOT_INSTALLED\",null]}}]}");
    private static final Filter UNMANAGED_AND_OFF_SERVERS_FILTER = new Filter("{\"$and\":[{\"powerState\":\"OFF\"},{\"vlinkStatus\":{\"$in\":[\"NOT_INSTALLED\",null]}}]}");

    public Filter branoviaOk() {
        return OK_FILTER;
    }

    public Filter managed() {
        return MANAGED_FILTER;
    }

    public Filter unmanagedAndOn() {
        return UNMANAGED_AND_ON_SERVERS_FILTER;
    }

    public Filter unmanagedAndOff(){
        return UNMANAGED_AND_OFF_SERVERS_FILTER;
    }

    public Filter poweredOff() {
        return POWER_STATE_OFF_FILTER;
    }

    public Filter poweredOn() {
        return POWER_STATE_ON_FILTER;
    }

    /**
     * String.replace swaps every "{name}", and the template holds it once. For example, "x" gives
     * ...{"agentName":"x","installationStatus":"Running"}... A null toolName throws
     * NullPointerException.
     */
    public Filter hasRunningTool(String toolName) {
        return new Filter(RUNNING_TOOL_FILTER_TEMPLATE.replace(TOOL_NAME_PLACE_HOLDER, toolName));
    }

    public Filter hasTool(String toolName) {
        // Needs only power ON and a matching agentName, with no check of install or connection
        // state. For example, hasTool("x") gives {"$and":[{"powerState":"ON"},{"agentName":"x"}]}.
        return new Filter(TOOL_FILTER_TEMPLATE.replace(TOOL_NAME_PLACE_HOLDER, toolName));
    }

}
