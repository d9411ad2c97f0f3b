package com.branovia.vmanage.server.client.model;

/**
 * An LDAP group of the client model.
 */
public class CLdapGroup extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
