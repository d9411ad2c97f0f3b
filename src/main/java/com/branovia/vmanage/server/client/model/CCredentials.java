/*
 * Holds a stored login credential: an account type and name, a password or an SSH key with its
 * passphrase, an active flag, and a scope that is either personal or public. getShortName derives
 * a display name from accountName by removing a domain part.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.PushAccountType;

import java.util.Date;

public class CCredentials extends CBaseEntity {

  private static final long serialVersionUID = -1938309204823741522L;

  private PushAccountType accountType;
  private String name;
  private String accountName;
  private String password;
  private Date creationDate;
  private String uuid;
  private String sshKey;
  private String sshKeyPassphrase;

  private Boolean active;
  private AccountScope accountScope;
  
  public enum AccountScope {
    PERSONAL,
    PUBLIC
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public PushAccountType getAccountType() {
    return accountType;
  }

  public void setAccountType(PushAccountType accountType) {
    this.accountType = accountType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(Date creationDate) {
    this.creationDate = creationDate;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getSshKey() {
    return sshKey;
  }

  public void setSshKey(String sshKey) {
    this.sshKey = sshKey;
  }

  public String getSshKeyPassphrase() {
    return sshKeyPassphrase;
  }

  public void setSshKeyPassphrase(String sshKeyPassphrase) {
    this.sshKeyPassphrase = sshKeyPassphrase;
  }

  /**
   * Returns a Boolean object that is null until set; unboxing it in a condition then throws
   * NullPointerException.
   */
  public Boolean isActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }
  
  public AccountScope getAccountScope() {
    return accountScope;
  }

  public void setAccountScope(AccountScope accountScope) {
    this.accountScope = accountScope;
  }

  public String getShortName() {
    String[] res;
    if (accountName == null) {
      return "";
    }
    if (accountName.contains("@")) {
      res = accountName.split("@");
      if (!res[0].isEmpty()) {
        return res[0];
      }
    }
    else if (accountName.contains("\\")) {
      // The regex "\\\\" matches one literal backslash; split takes a regex, and a single
      // backslash is not a valid pattern.
      res = accountName.split("\\\\");
      if (res.length == 2) {
        return res[1];
      }
    }
    return accountName;
  }
}
