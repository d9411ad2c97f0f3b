/*
 * Describes one repository: an id, an enabled flag, a package count and an update-info flag. All
 * four are nullable wrappers, set through chaining setters.
 */
package com.branovia.pg.endpointreadiness.dtos;

public class ReadinessRepoDto {

  private String repoId;
  private Boolean enabled;
  private Integer numPackages;
  private Boolean hasUpdateInfo;

  public String getRepoId() {
    return repoId;
  }

  public ReadinessRepoDto setRepoId(String repoId) {
    this.repoId = repoId;
    return this;
  }

  /**
   * Returns Boolean, not boolean, so a caller testing it in an if must handle null, which unboxing
   * turns into a NullPointerException.
   */
  public Boolean isEnabled() {
    return enabled;
  }

  public ReadinessRepoDto setEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public Integer getNumPackages() {
    return numPackages;
  }

  public ReadinessRepoDto setNumPackages(Integer numPackages) {
    this.numPackages = numPackages;
    return this;
  }

  public Boolean isHasUpdateInfo() {
    return hasUpdateInfo;
  }

  public ReadinessRepoDto setHasUpdateInfo(Boolean hasUpdateInfo) {
    this.hasUpdateInfo = hasUpdateInfo;
    return this;
  }
}
