/*
 * A log entry for an agent task. It adds a reference id, the action, the tool and a packed target
 * string to the inherited log fields, and getSplittedTargets unpacks that string into records.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.List;

public class CAgentTaskLogEntry extends CLogEntry {

  private static final long serialVersionUID = -1510751256958048010L;
  
  private String refId;
  private AgentTaskAction action;
  private String targets;
  private Tool tool;
  
  public String getRefId() {
    return refId;
  }

  public void setRefId(String refId) {
    this.refId = refId;
  }


  public AgentTaskAction getAction() {
    return action;
  }

  public void setAction(AgentTaskAction action) {
    this.action = action;
  }

  public String getTargets() {
    return targets;
  }

  public Tool getTool() {
    return tool;
  }
  
  public void setTool(Tool tool) {
    this.tool = tool;
  }
  
  /**
   * Splits targets on ";;" into records, then splits each record on "::" into fields, so
   * "a::1;;b::2" gives [a,1] and [b,2]. Null targets give an empty list, while an empty string
   * gives one record holding one empty field.
   */
  public List<String[]> getSplittedTargets() {
    List<String[]> result = new ArrayList<>();
    if (targets != null) {
      String[] tgs = targets.split(";;");
      for (String tg : tgs) {
        result.add(tg.split("::"));
      }
    }
    return result;
  }

  public void setTargets(String targets) {
    this.targets = targets;
  }

}
