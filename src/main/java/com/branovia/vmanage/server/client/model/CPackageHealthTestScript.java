package com.branovia.vmanage.server.client.model;

/**
 * A health test script of a service package in the client model.
 */
public class CPackageHealthTestScript extends CBaseEntity {

  private static final long serialVersionUID = 1L;
}
