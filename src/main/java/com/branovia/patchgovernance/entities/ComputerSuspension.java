/*
 * Persists a maintenance suspension for one computer: a from/to date range, a skip-next quantity,
 * and a type and reason stored as enum names. The action field is not persisted and only travels
 * with the object in memory. copy and from duplicate the stored settings onto another instance but
 * leave out id and action, so a copy is saved as a new row.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "PG_COMPUTER_SUSPENSION")
@SequenceGenerator(name = "PG_COMPUTER_SUSPENSION_SEQ", allocationSize = 500)
public class ComputerSuspension extends BaseEntity
{
  @Id
  @GeneratedValue(generator = "PG_COMPUTER_SUSPENSION_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "TYPE")
  @Enumerated(EnumType.STRING)
  private SuspensionType type;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "FROM_DATE")
  @Temporal(TemporalType.TIMESTAMP)
  private Date fromDate;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "TO_DATE")
  @Temporal(TemporalType.TIMESTAMP)
  private Date toDate;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "SKIP_NEXT_QTY")
  private Integer skipNextMaintenanceQty;

  /**
   * Loaded lazily. from copies this reference as it is, so an original and its copy point at the
   * same computer object.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "COMPUTER_ID")
  private PgComputer computer;

 @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "REASON")
  @Enumerated(EnumType.STRING)
  private SuspensionReason reason = SuspensionReason.USER_SUSPENSION;

  @Transient
  private SuspensionAction action;

  public Long getId()
  {
    return id;
  }

  public SuspensionAction getAction()
  {
    return action;
  }

  public ComputerSuspension setAction(SuspensionAction action)
  {
    this.action = action;
    return this;
  }

  public SuspensionType getType()
  {
    return type;
  }

  public ComputerSuspension setType(SuspensionType type)
  {
    this.type = type;
    return this;
  }

  public Date getFromDate()
  {
    return fromDate;
  }

  public ComputerSuspension setFromDate(Date fromDate)
  {
    this.fromDate = fromDate;
    return this;
  }

  public Date getToDate()
  {
    return toDate;
  }

  public ComputerSuspension setToDate(Date toDate)
  {
    this.toDate = toDate;
    return this;
  }

  public Integer getSkipNextMaintenanceQty()
  {
    return skipNextMaintenanceQty;
  }

  public ComputerSuspension setSkipNextMaintenanceQty(Integer skipNextMaintenanceQty)
  {
    this.skipNextMaintenanceQty = skipNextMaintenanceQty;
    return this;
  }

  public PgComputer getComputer()
  {
    return computer;
  }

  public ComputerSuspension setComputer(PgComputer computer)
  {
    this.computer = computer;
    return this;
  }

  public SuspensionReason getReason()
  {
    return reason;
  }

  public ComputerSuspension setReason(SuspensionReason reason)
  {
    this.reason = reason;
    return this;
  }

  public ComputerSuspension copy()
  {
    // Example: copying a stored suspension with id 7 gives an instance with a null id, the same
    // type, reason, dates, quantity and computer, and no action.
    return new ComputerSuspension().from(this);
  }

  @Override
  public String toString()
  {
    // Prints only the id, so logging never touches the lazy computer reference.
    return "ComputerSuspension{" +
        "id=" + id +
        '}';
  }

  public ComputerSuspension from(ComputerSuspension suspension)
  {
    // Overwrites every persisted field except id with the values from the given suspension and
    // returns this. A null argument throws NullPointerException at the first getter.
    return this
        .setReason(suspension.getReason())
        .setType(suspension.getType())
        .setFromDate(suspension.getFromDate())
        .setToDate(suspension.getToDate())
        .setSkipNextMaintenanceQty(suspension.getSkipNextMaintenanceQty())
        .setComputer(suspension.getComputer())
        ;
  }
}
