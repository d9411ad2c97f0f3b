/*
 * Summarizes one agent task activity: the action name, who started it, the start and end dates, a
 * server count with details text, and a breakdown of task progress. The caller sets all values and
 * nothing is derived here, so numberOfServers need not match the details strings.
 */
package com.branovia.vmanage.server.client.model;

import java.util.Date;

public class CAgentTaskActivities extends CBaseEntity {

  private static final long serialVersionUID = -660359839465968179L;

  private String actionName;
  private CAgentTaskProgress agentTaskProgress;
  private String serversDetails;
  private String serversNamesDetails;
  private int numberOfServers;
  /**
   * Plain flag that the caller sets and that is returned unchanged; it defaults to false.
   */
  private boolean allOthersWereDeleted;
  private String initiatedBy;
  private Date createDate;
  private Date endDate;

  public boolean isAllOthersWereDeleted() {
    return allOthersWereDeleted;
  }

  public void setAllOthersWereDeleted(boolean allOthersWereDeleted) {
    this.allOthersWereDeleted = allOthersWereDeleted;
  }

  /**
   * Returns null until setAgentTaskProgress is called, so callers that read the counts must check
   * for it.
   */
  public CAgentTaskProgress getAgentTaskProgress() {
    return agentTaskProgress;
  }

  public void setAgentTaskProgress(CAgentTaskProgress agentTaskProgress) {
    this.agentTaskProgress = agentTaskProgress;
  }

  /**
   * Leaves every field at its default: null for objects, 0 for numberOfServers and false for the
   * flag.
   */
  public CAgentTaskActivities() {

  }

  public String getActionName() {
    return actionName;
  }

  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  public String getServersDetails() {
    return serversDetails;
  }

  public void setServersDetails(String serversDetails) {
    this.serversDetails = serversDetails;
  }

  public int getNumberOfServers() {
    return numberOfServers;
  }

  public void setNumberOfServers(int numberOfServers) {
    this.numberOfServers = numberOfServers;
  }

  public String getInitiatedBy() {
    return initiatedBy;
  }

  public void setInitiatedBy(String initiatedBy) {
    this.initiatedBy = initiatedBy;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public String getServersNamesDetails() {
    return serversNamesDetails;
  }

  public void setServersNamesDetails(String serversNamesDetails) {
    this.serversNamesDetails = serversNamesDetails;
  }

}
