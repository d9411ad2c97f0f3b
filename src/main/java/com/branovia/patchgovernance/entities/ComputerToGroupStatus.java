/*
 * Persists the membership status of one computer in one group in PG_COMPUTER_TO_GROUP, keyed by an
 * embedded pair of their ids. The two many-to-one references are read-only views of the same key
 * columns, so the key decides what is written. The public constructor fills the references and the
 * key from the given entities.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ComputerGroup;
import com.branovia.model.GroupStatus;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "PG_COMPUTER_TO_GROUP")
public class ComputerToGroupStatus implements Serializable
{
  @EmbeddedId
  private ComputerToGroupId id;

  @ManyToOne
  @JoinColumn(name = "COMPUTER_ID", insertable = false, updatable = false)
  private PgComputer computer;

  @ManyToOne
  @JoinColumn(name = "GROUP_ID", insertable = false, updatable = false)
  private ComputerGroup group;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "STATUS")
  @Enumerated(EnumType.STRING)
  private GroupStatus status;

  @SuppressWarnings("unused")
	private ComputerToGroupStatus()
  {
  }

  public ComputerToGroupStatus(PgComputer computer, ComputerGroup group)
  {
    this.computer = computer;
    this.group = group;
    // Ids are read only once, here. Both arguments must be non-null, and an entity without an id
    // puts null into that part of the key. setComputer and setGroup later change only the
    // references and leave this key unchanged.
    this.id = new ComputerToGroupId(computer.getId(), group.getId());
  }

  public ComputerToGroupId getId()
  {
    return id;
  }

  public PgComputer getComputer()
  {
    return computer;
  }

  public ComputerToGroupStatus setComputer(PgComputer computer)
  {
    this.computer = computer;
    return this;
  }

  public ComputerGroup getGroup()
  {
    return group;
  }

  public ComputerToGroupStatus setGroup(ComputerGroup group)
  {
    this.group = group;
    return this;
  }

  public GroupStatus getStatus()
  {
    return status;
  }

  public ComputerToGroupStatus setStatus(GroupStatus status)
  {
    this.status = status;
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ComputerToGroupStatus that = (ComputerToGroupStatus) o;
    // Compares the referenced computer and group rather than the key, and ignores status.
    return Objects.equals(computer, that.computer) && Objects.equals(group, that.group);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(computer, group);
  }

  @Override
  public String toString()
  {
    return "ComputerToGroupStatus{" +
        "computer=" + computer +
        ",group=" + group +
        ",status=" + (status == null ? "null" : status.name()) +
        "}";
  }

}
