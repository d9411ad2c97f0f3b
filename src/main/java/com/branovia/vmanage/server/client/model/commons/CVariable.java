package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A variable of a custom configuration in the client model.
 */
public class CVariable implements Serializable, IsSerializable {

  private static final long serialVersionUID = 1L;
}
