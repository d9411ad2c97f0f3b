/*
 * Composite key made of a computer id and a group id, embedded in the computer-to-group status
 * entity. Equality and hashing use both ids, so two instances holding the same pair identify the
 * same row.
 */
package com.branovia.patchgovernance.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ComputerToGroupId implements Serializable
{
  @Column(name = "COMPUTER_ID")
  private Long computerId;

  @Column(name = "GROUP_ID")
  private Long groupId;

  /**
   * Private no-argument constructor for the persistence provider, which needs one to create the
   * embeddable.
   */
  @SuppressWarnings("unused")
	private ComputerToGroupId()
  {
  }

  public ComputerToGroupId(Long compId, Long grId)
  {
    computerId = compId;
    groupId = grId;
  }

  public Long getComputerId()
  {
    return computerId;
  }

  public Long getGroupId()
  {
    return groupId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ComputerToGroupId that = (ComputerToGroupId) o;
    return Objects.equals(computerId, that.computerId) && Objects.equals(groupId, that.groupId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(computerId, groupId);
  }

  @Override
  public String toString()
  {
    return "ComputerToGroupId{" + "computerId=" + computerId + ", groupId=" + groupId + '}';
  }

}
