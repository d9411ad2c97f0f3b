/*
 * Counts agent tasks by state: in progress, canceled, failed, completed and unknown. It also
 * offers two sums. Every counter starts at zero and is replaced outright by its setter.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CAgentTaskProgress implements Serializable, IsSerializable {

  private static final long serialVersionUID = 5544647172265642333L;

  private int inProgressTasks;
  private int canceledTasks;
  private int failedTasks;
  private int completedTasks;
  private int unknownTasks;
  
  public void setInProgressTasks(int inProgressTasks) {
    this.inProgressTasks = inProgressTasks;
  }

  public void setCanceledTasks(int canceledTasks) {
    this.canceledTasks = canceledTasks;
  }

  public void setFailedTasks(int failedTasks) {
    this.failedTasks = failedTasks;
  }

  public void setCompletedTasks(int completedTasks) {
    this.completedTasks = completedTasks;
  }
  
  public int getInProgressTasks() {
    return inProgressTasks;
  }

  public int getCanceledTasks() {
    return canceledTasks;
  }

  public int getFailedTasks() {
    return failedTasks;
  }

  public int getCompletedTasks() {
    return completedTasks;
  }

  /**
   * Adds all five counters; with 3 completed, 1 failed and 2 unknown it returns 6.
   */
  public int getTotalTasks() {
    return completedTasks + failedTasks + canceledTasks + inProgressTasks + unknownTasks;
  }
  
  /**
   * Same sum without the unknown count; the example above gives 4.
   */
  public int getTotalTasksWithoutUnknowns() {
    return completedTasks + failedTasks + canceledTasks + inProgressTasks;
  }

  public void setUnknownTasks(int unknownTasks) {
    this.unknownTasks = unknownTasks;
  }

  public int getUnknownTasks() {
    return unknownTasks;
  }
  
}
