/*
 * Base entity that keeps named properties in a map keyed by string, plus an optional list of
 * custom keys. The map starts empty, and getProperty returns null for a key that is absent.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CPropertable extends CBaseEntity {

  private static final long serialVersionUID = 6253781883265698226L;

  private List<String> customKeys;

  private Map<String, CProperty> properties = new HashMap<String, CProperty>();

  public Map<String, CProperty> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, CProperty> properties) {
    this.properties = properties;
  }

  public CProperty getProperty(String key) {
    return properties.get(key);
  }

  public void addProperty(String key, CProperty property) {
    properties.put(key, property);
  }

  /**
   * Reuses the CProperty already stored under the key, so only its value changes; otherwise it
   * creates a new one. The put is needed for the new-property case.
   */
  public void setProperty(String key, String value) {
    CProperty prop = properties.get(key);
    if (prop == null) {
      prop = new CProperty();
    }
    prop.setValue(value);
    properties.put(key, prop);
  }

  /**
   * Stores the Boolean as text through String.valueOf: true gives "true" and null gives "null".
   */
  public void setProperty(String key, Boolean value) {
    CProperty prop = properties.get(key);
    if (prop == null) {
      prop = new CProperty();
    }
    prop.setValue(String.valueOf(value));
    properties.put(key, prop);
  }

  public List<String> getCustomKeys() {
    return customKeys;
  }

  public void setCustomKeys(List<String> customKeys) {
    this.customKeys = customKeys;
  }

}
