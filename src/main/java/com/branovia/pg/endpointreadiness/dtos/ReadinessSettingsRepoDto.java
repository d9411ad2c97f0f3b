/*
 * Describes a named rule that can be enabled or disabled and pairs an OS name with collections of
 * CIDR strings and repository names. Jackson reads and writes osName under the JSON key os and
 * repositories under repos, while the other fields keep their own names.
 */
package com.branovia.pg.endpointreadiness.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.os.OsName;

import java.util.Collection;

public class ReadinessSettingsRepoDto {

  /**
   * All fields are package-private. id and enabled are primitives, so when they are absent they
   * default to 0 and false rather than null.
   */
  long id;
  String name;
  @JsonProperty("os")
  OsName osName;
  Collection<String> cidr;
  @JsonProperty("repos")
  Collection<String> repositories;
  boolean enabled;

  public long getId() {
    return id;
  }

  public ReadinessSettingsRepoDto setId(long id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public ReadinessSettingsRepoDto setName(String name) {
    this.name = name;
    return this;
  }

  public OsName getOsName() {
    return osName;
  }

  public ReadinessSettingsRepoDto setOsName(OsName osName) {
    this.osName = osName;
    return this;
  }

  public Collection<String> getCidr() {
    return cidr;
  }

  public ReadinessSettingsRepoDto setCidr(Collection<String> cidr) {
    this.cidr = cidr;
    return this;
  }

  public Collection<String> getRepositories() {
    return repositories;
  }

  public ReadinessSettingsRepoDto setRepositories(Collection<String> repositories) {
    this.repositories = repositories;
    return this;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ReadinessSettingsRepoDto setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }
}
