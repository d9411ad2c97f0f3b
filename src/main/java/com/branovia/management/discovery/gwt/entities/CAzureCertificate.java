/*
 * Holds a certificate entry as an identifier plus a name, both given through the two-argument
 * constructor.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.vmanage.server.client.model.CBaseEntity;

public class CAzureCertificate extends CBaseEntity {

  private String name;

  public CAzureCertificate(Long id, String name){
    super();
    setId(id);
    this.name = name;
  }

  /**
   * Leaves the name null, and no setter exists to fill it later.
   */
  public CAzureCertificate(){

  }

  public String getName() {
    return name;
  }
}
