package com.branovia.vmanage.server.client.model;

/**
 * An LDAP user of the client model.
 */
public class CLdapUser extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
