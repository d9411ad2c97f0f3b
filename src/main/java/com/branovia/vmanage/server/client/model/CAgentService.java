/*
 * Describes one agent package or service. It holds identity (uuid, name, revision), type, custom
 * config type, audit fields, where the package is installed, run file ids, backend and
 * orchestration settings, and health test scripts, and it inherits key/value properties from
 * CPropertable. It also implements ManagementTool as a single, non-group row that returns itself
 * as its service. duplicate makes a working copy that keeps the id, copies the property map
 * deeply, and shares most other referenced objects with the original.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.CustomConfigType;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAgentService extends CPropertable implements ManagementTool {

  private static final long serialVersionUID = -3612038135597759341L;

  public enum Type {
    AGENT_LESS, AGENT_FULL
  }

  private CVAgent agent;
  private String uuid;
  private String name;
  /**
   * New instances default to AGENT_FULL unless setType changes it.
   */
  private Type type = Type.AGENT_FULL;
  private String revision;
  private CustomConfigType customConfigType;

  private Date createDate;
  private Date updateDate;
  private String createBy;
  private String comment;

  /**
   * installedVms and installations are separate fields, and the count is not derived from the
   * array length.
   */
  private String[] installedVms;
  private int installations;

  private Long[] runFiles;

  // For backend
  private Long backendId;
  private String backendPolicyGroup;
  private COrchestrationScript orchestrationScript;
  private Long orchestrationDelayInSecs;
  private String orchestrationDescription;
  
  /**
   * Starts as an empty list so that addHealthTestScripts works on a fresh object;
   * setHealthTestScripts replaces this list with the one it is given.
   */
  private List<CPackageHealthTestScript> healthTestScripts = new ArrayList<CPackageHealthTestScript>();
  
  public CVAgent getAgent() {
    return agent;
  }

  public void setAgent(CVAgent agent) {
    this.agent = agent;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public CustomConfigType getCustomConfigType() {
    return customConfigType;
  }

  public void setCustomConfigType(CustomConfigType customConfigType) {
    this.customConfigType = customConfigType;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public Date getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(Date updateDate) {
    this.updateDate = updateDate;
  }

  public String getCreateBy() {
    return createBy;
  }

  public void setCreateBy(String createBy) {
    this.createBy = createBy;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Joins name and revision with one space: "pkg" and "3" give "pkg 3". A null part prints as
   * "null".
   */
  public String getFullName() {
    return name + " " + revision;
  }

  public int getInstallations() {
    return installations;
  }

  public void setInstallations(int installations) {
    this.installations = installations;
  }

  public String[] getInstalledVms() {
    return installedVms;
  }

  public void setInstalledVms(String[] installedVms) {
    this.installedVms = installedVms;
  }

  public Long getBackendId() {
    return backendId;
  }

  public void setBackendId(Long backendId) {
    this.backendId = backendId;
  }

  public String getBackendPolicyGroup() {
    return backendPolicyGroup;
  }

  public void setBackendPolicyGroup(String backendPolicyGroup) {
    this.backendPolicyGroup = backendPolicyGroup;
  }

  /**
   * Never returns null. When the field is unset it returns a new empty array, which is not stored,
   * so later setters are unaffected.
   */
  public Long[] getRunFiles() {
    if (runFiles == null) {
      return new Long[] {};
    }
    return runFiles;
  }

  public void setRunFiles(Long[] runFiles) {
    this.runFiles = runFiles;
  }

  public COrchestrationScript getOrchestrationScript() {
    return orchestrationScript;
  }

  public void setOrchestrationScript(COrchestrationScript orchestrationScript) {
    this.orchestrationScript = orchestrationScript;
  }

  public Long getOrchestrationDelayInSecs() {
    return orchestrationDelayInSecs;
  }

  public void setOrchestrationDelayInSecs(Long orchestrationDelayInSecs) {
    this.orchestrationDelayInSecs = orchestrationDelayInSecs;
  }

  public String getOrchestrationDescription() {
    return orchestrationDescription;
  }

  public void setOrchestrationDescription(String orchestrationDescription) {
    this.orchestrationDescription = orchestrationDescription;
  }

  public List<CPackageHealthTestScript> getHealthTestScripts() {
    return healthTestScripts;
  }

  public void setHealthTestScripts(List<CPackageHealthTestScript> healthTestScripts) {
    this.healthTestScripts = healthTestScripts;
  }
  
  /**
   * Appends to whichever list is current, including one passed in through setHealthTestScripts.
   */
  public void addHealthTestScripts(CPackageHealthTestScript cPackageHealthTestScript) {
    this.healthTestScripts.add(cPackageHealthTestScript);
  }

  /**
   * The copy keeps the id, so it refers to the same entity. Each property is copied through
   * CProperty.duplicate into a new map, so editing the copy's properties leaves the original's
   * alone. The agent, installedVms, runFiles, orchestrationScript and the health test script list
   * are shared references, so changes to their contents show in both objects. uuid, the dates,
   * createBy, installations, nameChanged and custom keys are not copied and keep their defaults.
   */
  public CAgentService duplicate() {
    CAgentService ap = new CAgentService();
    ap.setId(getId());
    ap.setAgent(agent);
    ap.setName(name);
    ap.setType(type);
    ap.setRevision(revision);
    ap.setCustomConfigType(customConfigType);
    ap.setComment(comment);
    ap.setInstalledVms(installedVms);
    Map<String, CProperty> newProps = new HashMap<String, CProperty>();
    for (Map.Entry<String, CProperty> entry : getProperties().entrySet()) {
      newProps.put(entry.getKey(), entry.getValue().duplicate());
    }
    ap.setProperties(newProps);
    ap.setRunFiles(runFiles);
    ap.setBackendId(backendId);
    ap.setBackendPolicyGroup(backendPolicyGroup);
    ap.setOrchestrationDelayInSecs(orchestrationDelayInSecs);
    ap.setOrchestrationDescription(orchestrationDescription);
    ap.setOrchestrationScript(orchestrationScript);
    ap.setHealthTestScripts(healthTestScripts);
    return ap;
  }

  /**
   * A package is always a single row, never a group heading.
   */
  @Override
  public boolean isGroupRow() {
    return false;
  }

  @Override
  public CAgentService getAgentService() {
    return this;
  }
  
  /**
   * Starts false and changes only through setNameChanged; duplicate does not carry it over.
   */
  private boolean nameChanged = false;

  public boolean isNameChanged() {
    return nameChanged;
  }

  public void setNameChanged(boolean nameChanged) {
    this.nameChanged = nameChanged;
  }

}
