/*
 * Persists one approval decision that links a single update patch to a single computer group,
 * stored in PG_UPDATE_GROUP_STATUS. Both associations load eagerly with the row. Setters return
 * the entity, so a record can be built in one chained expression before it is saved.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_UPDATE_GROUP_STATUS")
@SequenceGenerator(name = "PG_UPDATE_GROUP_STATUS_SEQ", allocationSize = 500)
public class ComputerGroupUpdateStatus extends BaseEntity
{
  @Id
  @GeneratedValue(generator = "PG_UPDATE_GROUP_STATUS_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @OneToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "UPDATE_ID")
  private UpdatePatch updatePatch;

  @OneToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "GROUP_ID")
  ComputerGroup group;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "APPROVAL_STATUS")
  @Enumerated(EnumType.STRING)
  ApprovalStatus approvalStatus;


  public Long getId()
  {
    return id;
  }

  public UpdatePatch getUpdatePatch()
  {
    return updatePatch;
  }

  public ComputerGroupUpdateStatus setUpdatePatch(UpdatePatch updatePatch)
  {
    this.updatePatch = updatePatch;
    return this;
  }

  public ComputerGroup getGroup()
  {
    return group;
  }

  public ComputerGroupUpdateStatus setGroup(ComputerGroup group)
  {
    this.group = group;
    return this;
  }

  public ApprovalStatus getApprovalStatus()
  {
    return approvalStatus;
  }

  public ComputerGroupUpdateStatus setApprovalStatus(ApprovalStatus approvalStatus)
  {
    this.approvalStatus = approvalStatus;
    return this;
  }

}
