package com.branovia.vmanage.server.client.model;

/**
 * An orchestration script of the client model.
 */
public class COrchestrationScript extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
