package com.branovia.vmanage.server.client.model;

/**
 * An endpoint's native agent in the client model.
 */
public class CNativeAgent extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
