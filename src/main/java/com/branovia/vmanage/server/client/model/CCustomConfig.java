/*
 * Holds a list of configuration variables and a flag telling whether their parameter scheme was
 * judged correct; the nested enum lists the kinds of value a variable may have.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.client.model.commons.CVariable;

import java.io.Serializable;
import java.util.List;

public class CCustomConfig implements Serializable, IsSerializable {

  private static final long serialVersionUID = -825513713985436574L;

  public enum CVariableType implements Serializable, IsSerializable {
    STRING, IP_ADDRESS, PASSWORD, ENCRYPTED_PASSWORD, NUMBER, TEXT, BOOLEAN, URL, ARRAY_TEXT
  }
  
  private List<CVariable> variables;
  /**
   * Defaults to false and changes only through its setter; nothing here checks the variables.
   */
  private boolean parameterSchemeCorrect;

  public List<CVariable> getVariables() {
    return variables;
  }

  public void setVariables(List<CVariable> variables) {
    this.variables = variables;
  }

  public boolean isParameterSchemeCorrect() {
    return parameterSchemeCorrect;
  }

  public void setParameterSchemeCorrect(boolean parameterSchemeCorrect) {
    this.parameterSchemeCorrect = parameterSchemeCorrect;
  }
}
