package com.branovia.vmanage.server.client.model;

/**
 * A role of the client model.
 */
public class CRole extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
