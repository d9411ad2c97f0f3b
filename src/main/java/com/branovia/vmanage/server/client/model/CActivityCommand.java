/*
 * Bundles one agent task request: an action, the tools it applies to, a map from tool to a Long
 * package value, and a JSON query filter that selects targets. The fields are set only by the full
 * constructor, and there are no setters, so a command does not change after it is built.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CActivityCommand implements Serializable, IsSerializable {

  private static final long serialVersionUID = -3984467574339809325L;

  private AgentTaskAction action;
  private JSONQueryFilter jsonQueryFilter;
  private Set<Tool> tools;
  private Map<Tool, Long> agentPackages;

  /**
   * Stores the set and the map as passed, without copying them.
   */
  public CActivityCommand(AgentTaskAction action, Set<Tool> tools, Map<Tool, Long> agentPackages, JSONQueryFilter jsonQueryFilter) {
    this.action = action;
    this.tools = tools;
    this.agentPackages = agentPackages;
    this.jsonQueryFilter = jsonQueryFilter;
  }

  /**
   * GWT RPC serialization needs a no-argument constructor; this one leaves every field null.
   */
  public CActivityCommand() {
  }

  public AgentTaskAction getAction() {
    return action;
  }

  public Set<Tool> getTools() {
    return tools;
  }

  public Map<Tool, Long> getAgentPackages() {
    return agentPackages;
  }

  public JSONQueryFilter getQueryFilter() {
    return jsonQueryFilter;
  }

}
