/*
 * Carries four nullable counts with fluent setters that return this, so a caller can build one in
 * a single chained expression.
 */
package com.branovia.computergroups.dtos;

public class CountersDto {
  /**
   * Boxed Integer fields stay null until set; unboxing a getter result into an int before its
   * setter has run throws NullPointerException.
   */
  private Integer failedCount;
  private Integer inProgressCount;
  private Integer installedCount;
  private Integer pendingCount;

  public CountersDto setFailedCount(Integer failedCount) {
    this.failedCount = failedCount;
    return this;
  }

  public Integer getFailedCount() {
    return failedCount;
  }

  public CountersDto setInProgressCount(Integer inProgressCount) {
    this.inProgressCount = inProgressCount;
    return this;
  }

  public Integer getInProgressCount() {
    return inProgressCount;
  }

  public CountersDto setInstalledCount(Integer installedCount) {
    this.installedCount = installedCount;
    return this;
  }

  public Integer getInstalledCount() {
    return installedCount;
  }

  public CountersDto setPendingCount(Integer pendingCount) {
    this.pendingCount = pendingCount;
    return this;
  }

  public Integer getPendingCount() {
    return pendingCount;
  }
}
