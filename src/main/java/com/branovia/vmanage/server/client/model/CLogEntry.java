package com.branovia.vmanage.server.client.model;

/**
 * A log entry of the client model.
 */
public class CLogEntry extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
