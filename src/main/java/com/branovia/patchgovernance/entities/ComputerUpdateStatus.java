/*
 * Persists the state of one update patch on one computer. This includes a status limited to five
 * values, an optional failure reason, timestamps, source and install details, and the
 * vulnerability parsers linked through a join table. Status and failure reason change only through
 * guarded setters, which pass the value being replaced to setChange. A status change also calls
 * ComputerUpdateStatusChangeHandler before the field is overwritten. toString guards the lazy
 * references, so printing does not throw because of them.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ChangeAwareEntity;
import com.branovia.patchgovernance.ComputerUpdateStatusChangeHandler;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_COMPUTER_UPDATE_STATUS")
@SequenceGenerator(name = "PG_COMPUTER_UPDATE_STATUS_SEQ", allocationSize = 500)
public class ComputerUpdateStatus extends ChangeAwareEntity
{
  /**
   * Placeholder that toString prints when a lazy reference cannot be turned into a string.
   */
  public static final String NOT_INITIALIZED = "<not initialized>";
  /**
   * Property names passed to setChange together with the value being replaced.
   */
  public static final String PROPERTY_STATUS = "status";
  public static final String PROPERTY_FAILURE_REASON = "failureReason";

  @Id
  @GeneratedValue(generator = "PG_COMPUTER_UPDATE_STATUS_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "COMPUTER_ID")
  private PgComputer computer;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "UPDATE_ID")
  private UpdatePatch update;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "STATUS")
  @Enumerated(EnumType.STRING)
  private EndpointUpdateStatus status;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "FAILURE_REASON")
  @Enumerated(EnumType.STRING)
  private EndpointUpdateFailureReason failureReason;

  @Column(name = "TRANSACTION_ID")
  private String transactionId;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "SOURCE")
  @Enumerated(EnumType.STRING)
  private ComputerUpdateStatusSource source;

  @Column(name = "INSTALL_ID")
  private String installId;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "LAST_TIME_CHANGED")
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastTimeChanged;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "LAST_TIME_INSTALL_CHANGED")
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastTimeInstallChanged;

  @SuppressWarnings("JpaAttributeTypeInspection")
  @Column(name = "LAST_TIME_FAILURE_CHANGED")
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastTimeFailureChanged;

  /**
   * Starts at 0 rather than null, so rows saved without calling setExecutionId hold 0.
   */
  @Column(name = "EXECUTION_ID")
  private Long executionId = 0L;

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "PG_COMPUTER_UPDATE_STATUS_TO_VULN_PARSER", joinColumns = @JoinColumn(name = "STATUS_ID"),
      inverseJoinColumns = @JoinColumn(name = "PARSER_ID"))
  private Set<PgVulnerabilityParser> parsers;

  public Long getId()
  {
    return id;
  }

  public PgComputer getComputer()
  {
    return computer;
  }

  public ComputerUpdateStatus setComputer(PgComputer computer)
  {
    this.computer = computer;
    return this;
  }

  public UpdatePatch getUpdate()
  {
    return update;
  }

  public ComputerUpdateStatus setUpdate(UpdatePatch update)
  {
    this.update = update;
    return this;
  }

  public EndpointUpdateStatus getStatus()
  {
    return status;
  }

  public ComputerUpdateStatus setStatus(EndpointUpdateStatus status)
  {
    // Null is rejected before the switch, because switching on a null enum would throw
    // NullPointerException.
    if (status == null)
    {
      throw new IllegalArgumentException("Status cannot be null");
    }
    switch (status)
    {
    case MISSING:
    case INSTALLED:
    case IGNORED_MISSING:
    case SUPERSEDING_INSTALLED:
    case VP_MISSING:
      // Setting the value that is already held does nothing: the handler is not called and no
      // change is recorded.
      if (!Objects.equals(this.status, status))
      {
        // The handler runs while this.status still holds the old value. Example: going from
        // MISSING to INSTALLED calls the handler with INSTALLED, then calls setChange with
        // MISSING, and only then stores INSTALLED.
        ComputerUpdateStatusChangeHandler.onCompUpdateStatusChange(this, status);
        setChange(PROPERTY_STATUS, this.status);
        this.status = status;
      }
      return this;

    default:
      // Any status other than the five listed above is refused rather than stored.
      throw new IllegalArgumentException("The status is not relevant in this context: " + status);
    }
  }

  public ComputerUpdateStatus setNotFailedStatus(EndpointUpdateStatus status)
  {
    // The failure reason and its timestamp are cleared by direct assignment, so unlike setFailure
    // no failureReason change is recorded. The status check runs afterwards and may throw, and in
    // that case the failure has already been cleared.
    failureReason = null;
    lastTimeFailureChanged = null;
    return setStatus(status);
  }

  public ComputerUpdateStatus setFailure(EndpointUpdateFailureReason reason)
  {
    // Only a different reason, including null, is recorded, with the old reason passed to
    // setChange. lastTimeFailureChanged is not touched here.
    if (!Objects.equals(failureReason, reason))
    {
      setChange(PROPERTY_FAILURE_REASON, failureReason);
      failureReason = reason;
    }
    return this;
  }

  public EndpointUpdateFailureReason getFailureReason()
  {
    return failureReason;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public ComputerUpdateStatus setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
    return this;
  }

  public ComputerUpdateStatusSource getSource()
  {
    return source;
  }

  public ComputerUpdateStatus setSource(ComputerUpdateStatusSource source)
  {
    this.source = source;
    return this;
  }

  public Date getLastTimeChanged()
  {
    return lastTimeChanged;
  }

  public ComputerUpdateStatus setLastTimeChanged(Date lastTimeChanged)
  {
    this.lastTimeChanged = lastTimeChanged;
    return this;
  }

  public String getInstallId()
  {
    return installId;
  }

  public Long getExecutionId()
  {
    return executionId;
  }

  public ComputerUpdateStatus setExecutionId(Long executionId)
  {
    this.executionId = executionId;
    return this;
  }

  public ComputerUpdateStatus setInstallId(String installId)
  {
    this.installId = installId;
    return this;
  }

  public String getIdForOperation()
  {
    // Prefers the install id. When it is null, the update's uid is used instead, which loads the
    // lazy update and requires the update to be set.
    return installId == null ? update.getUpdateUid() : installId;
  }

  @Override
  public String toString()
  {
    return "ComputerUpdateStatus{" + "id=" + getId() + ",computer=" + getEntityAsString(this::getComputer)
        + ",update=" + getEntityAsString(this::getUpdate) + ",status="
        + (getStatus() == null ? "null" : getStatus().name()) + "}";
  }

  private static <T> String getEntityAsString(Supplier<T> getObject)
  {
    try
    {
      // Any exception from the supplier, such as a lazy reference that cannot be loaded, returns
      // the placeholder instead of failing the caller's logging.
      return String.valueOf(getObject.get());
    }
    catch (Exception e)
    {
      return ComputerUpdateStatus.NOT_INITIALIZED;
    }
  }

  public ComputerUpdateStatus setParsers(Set<PgVulnerabilityParser> parsers)
  {
    this.parsers = parsers;
    return this;
  }

  public Set<PgVulnerabilityParser> getParsers()
  {
    return parsers;
  }

  public Date getLastTimeInstallChanged()
  {
    return lastTimeInstallChanged;
  }

  public ComputerUpdateStatus setLastTimeInstallChanged(Date lastTimeInstallChanged)
  {
    this.lastTimeInstallChanged = lastTimeInstallChanged;
    return this;
  }

  public Date getLastTimeFailureChanged()
  {
    return lastTimeFailureChanged;
  }

  public ComputerUpdateStatus setLastTimeFailureChanged(Date lastTimeFailureChanged)
  {
    this.lastTimeFailureChanged = lastTimeFailureChanged;
    return this;
  }

  public ComputerUpdateStatus getShallowCopy()
  {
    // The copy carries only status, update and id. Status goes through setStatus, so a null status
    // throws, and the handler and setChange run on the copy as a change from null.
    ComputerUpdateStatus computerUpdateStatus = new ComputerUpdateStatus().setStatus(this.getStatus())
        .setUpdate(this.getUpdate());
    // The id is assigned to the field directly because the class has no setter for it.
    computerUpdateStatus.id = this.id;
    return computerUpdateStatus;
  }
}
