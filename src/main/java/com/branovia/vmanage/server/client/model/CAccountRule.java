/*
 * Holds one account rule for a smart group: the account name to use for each operating system
 * family, plus who last changed it, when, and a comment. Every setter returns this, so a rule can
 * be built in one chained expression such as new
 * CAccountRule(id).setSmartGroupName(g).setLinuxAccountName(a). Any field left unset stays null;
 * nothing here checks values or fills in defaults.
 */
package com.branovia.vmanage.server.client.model;

import java.util.Date;

public class CAccountRule extends CBaseEntity {

  private static final long serialVersionUID = -3651984157011269615L;
  
  private String smartGroupName;
  private String linuxAccountName;
  private String windowsAccountName;
  /**
   * This field is separate from windowsAccountName, and the two are set and read independently.
   */
  private String awsWindowsAdminAccountName;
  private String solarisAccountName;
  private String aixAccountName;
  private String macAccountName;
  /**
   * modifyUser and modifyDate are plain values set by the caller; no setter here stamps them
   * automatically.
   */
  private String modifyUser;
  private Date modifyDate;
  private String comment;
  
  public CAccountRule() {
  }
  
  /**
   * Sets only the inherited id and leaves every other field null, which is enough to refer to an
   * existing rule by its key.
   */
  public CAccountRule(Long id) {
    super.setId(id);
  }

  public String getSmartGroupName() {
    return smartGroupName;
  }

  public CAccountRule setSmartGroupName(String smartGroupName) {
    this.smartGroupName = smartGroupName;
    return this;
  }

  public String getLinuxAccountName() {
    return linuxAccountName;
  }

  public CAccountRule setLinuxAccountName(String linuxAccountName) {
    this.linuxAccountName = linuxAccountName;
    return this;
  }

  public String getWindowsAccountName() {
    return windowsAccountName;
  }
  
  public CAccountRule setWindowsAccountName(String windowsAccountName) {
    this.windowsAccountName = windowsAccountName;
    return this;
  }

  public String getAwsWindowsAdminAccountName() {
    return awsWindowsAdminAccountName;
  }

  public CAccountRule setAwsWindowsAdminAccountName(String awsWindowsAdminAccountName) {
    this.awsWindowsAdminAccountName = awsWindowsAdminAccountName;
    return this;
  }

  public String getSolarisAccountName() {
    return solarisAccountName;
  }

  public CAccountRule setSolarisAccountName(String solarisAccountName) {
    this.solarisAccountName = solarisAccountName;
    return this;
  }

  public String getAixAccountName() {
    return aixAccountName;
  }

  public CAccountRule setAixAccountName(String aixAccountName) {
    this.aixAccountName = aixAccountName;
    return this;
  }

  public String getMacAccountName() {
    return macAccountName;
  }

  public CAccountRule setMacAccountName(String macAccountName) {
    this.macAccountName = macAccountName;
    return this;
  }

  public String getModifyUser() {
    return modifyUser;
  }

  public CAccountRule setModifyUser(String modifyUser) {
    this.modifyUser = modifyUser;
    return this;
  }

  public Date getModifyDate() {
    return modifyDate;
  }

  public CAccountRule setModifyDate(Date modifyDate) {
    this.modifyDate = modifyDate;
    return this;
  }

  public String getComment() {
    return comment;
  }

  public CAccountRule setComment(String comment) {
    this.comment = comment;
    return this;
  }
  
}
