/*
 * Holds one endpoint's id, name, IP address, operating system and patching support and status as a
 * mutable holder. Setters return the same instance so calls can be chained, and nothing is
 * validated, so unset fields read back as null.
 */
package com.branovia.computergroups.dtos;

import com.branovia.os.OsName;

public class EndpointDto {
  /**
   * Fields are package-private, so classes in this package can bypass the setters.
   */
  Long id;
  String name;
  String ip;
  OsName os;
  /**
   * Boxed Boolean, so null (never set) stays distinct from false.
   */
  Boolean supportPatching;
  String patchingStatusDescription;

  public Long getId() {
    return id;
  }

  public EndpointDto setId(Long id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public EndpointDto setName(String name) {
    this.name = name;
    return this;
  }

  public String getIp() {
    return ip;
  }

  public EndpointDto setIp(String ip) {
    this.ip = ip;
    return this;
  }

  public OsName getOs() {
    return os;
  }

  public EndpointDto setOs(OsName os) {
    this.os = os;
    return this;
  }

  public Boolean getSupportPatching() {
    return supportPatching;
  }

  public EndpointDto setSupportPatching(Boolean supportPatching) {
    this.supportPatching = supportPatching;
    return this;
  }

  public EndpointDto setPatchingStatusDescription(String patchingStatusDescription) {
    this.patchingStatusDescription = patchingStatusDescription;
    return this;
  }

  public String getPatchingStatusDescription() {
    return patchingStatusDescription;
  }
}
