package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A property value of the client model, held as text.
 */
public class CProperty implements Serializable, IsSerializable {

  private static final long serialVersionUID = 1L;

  private String value;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * A separate copy, so editing it leaves this property unchanged.
   */
  public CProperty duplicate() {
    CProperty copy = new CProperty();
    copy.setValue(value);
    return copy;
  }
}
