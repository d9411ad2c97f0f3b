/*
 * Grants a role for one tool to three kinds of holder at once: local users by Long id, LDAP groups
 * and LDAP users. Each collection is null until set and is stored as given, without copying.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.Collection;

public class CPermission implements Serializable, IsSerializable {

  private static final long serialVersionUID = -8369692659220607359L;

  private CRole role;
  private Tool tool;
  private Collection<Long> users;
  private Collection<CLdapGroup> groups;
  private Collection<CLdapUser> ldapUsers;
  
  public CRole getRole() {
    return role;
  }
  
  public void setRole(CRole role) {
    this.role = role;
  }
  
  public Tool getTool() {
    return tool;
  }
  
  public void setTool(Tool tool) {
    this.tool = tool;
  }
  
  public Collection<Long> getUsers() {
    return users;
  }
  
  public void setUsers(Collection<Long> users) {
    this.users = users;
  }

  public Collection<CLdapGroup> getGroups() {
    return groups;
  }

  public void setGroups(Collection<CLdapGroup> groups) {
    this.groups = groups;
  }

  public Collection<CLdapUser> getLdapUsers() {
    return ldapUsers;
  }

  public void setLdapUsers(Collection<CLdapUser> ldapUsers) {
    this.ldapUsers = ldapUsers;
  }
}
