/*
 * Immutable carrier of a computer, update and group id together with an endpoint status and a
 * failure flag, all set once through the constructor and read through getters.
 */
package com.branovia.patchgovernance.entities;

public class ComputerUpdateStatusDataDto
{
  private final Long computerId;
  private final Long updateId;
  private final Long groupId;
  private final EndpointUpdateStatus status;
  private final boolean hasFailure;

  public ComputerUpdateStatusDataDto(Long computerId, Long updateId, Long groupId, EndpointUpdateStatus status,
      boolean hasFailure)
  {
    this.computerId = computerId;
    this.updateId = updateId;
    this.groupId = groupId;
    this.status = status;
    this.hasFailure = hasFailure;
  }

  public Long getComputerId()
  {
    return computerId;
  }

  public Long getUpdateId()
  {
    return updateId;
  }

  public Long getGroupId()
  {
    return groupId;
  }

  public EndpointUpdateStatus getStatus()
  {
    return status;
  }

  public boolean hasFailure()
  {
    return hasFailure;
  }
}
