package com.branovia.vmanage.server.client.model;

/**
 * A tag of the client model.
 */
public class CTag extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
