/*
 * Persists an installable package, made up of a name, version and operating system, together with
 * the update patches that contain it through the PG_UPDATE_TO_PACKAGE join table. Equality and
 * hashing rest on the name, version and OS triple rather than the database id, so two instances
 * with the same triple match even when one has no id yet. Setters return the entity for chaining.
 * The patch list is created on first access when none has been set or loaded.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_COMPUTER_PACKAGE")
@SequenceGenerator(name = "PG_COMPUTER_PACKAGE_SEQ", allocationSize = 500)
public class ComputerPackage extends BaseEntity
{
  @Id
  @GeneratedValue(generator = "PG_COMPUTER_PACKAGE_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @Column(name = "NAME")
  private String name;

  @Column(name = "VERSION")
  private String version;

  @Column(name = "OS_NAME")
  @Enumerated(EnumType.STRING)
  private OsName osName;

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "PG_UPDATE_TO_PACKAGE", joinColumns = @JoinColumn(name = "PACKAGE_ID"),
      inverseJoinColumns = @JoinColumn(name = "UPDATE_ID"))
  private List<UpdatePatch> patches;

  @Column(name = "EPOCH")
  private String epoch;

  @Column(name = "CREATION_TIME")
  @Temporal(TemporalType.TIMESTAMP)
  private Date creationTime;

  @Column(name = "ANNOUNCE_TIME")
  @Temporal(TemporalType.TIMESTAMP)
  private Date announceTime;

  public Long getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public ComputerPackage setName(String name)
  {
    this.name = name;
    return this;
  }

  public String getVersion()
  {
    return version;
  }

  public ComputerPackage setVersion(String version)
  {
    this.version = version;
    return this;
  }

  public List<UpdatePatch> getPatches()
  {
    // When nothing was set, an empty LinkedList is created and kept in the field, so callers can
    // add to the returned list directly without checking for null.
    if (patches == null)
    {
      patches = new LinkedList<>();
    }
    return patches;
  }

  public ComputerPackage setPatches(List<UpdatePatch> patches)
  {
    this.patches = patches;
    return this;
  }

  public OsName getOsName()
  {
    return osName;
  }

  public ComputerPackage setOsName(OsName osName)
  {
    this.osName = osName;
    return this;
  }

  public String getEpoch()
  {
    return epoch;
  }

  public ComputerPackage setEpoch(String epoch)
  {
    this.epoch = epoch;
    return this;
  }

  public Date getAnnounceTime()
  {
    return announceTime;
  }

  public ComputerPackage setAnnounceTime(Date announceTime)
  {
    this.announceTime = announceTime;
    return this;
  }

  public Date getCreationTime()
  {
    return creationTime;
  }

  public ComputerPackage setCreationTime(Date creationTime)
  {
    this.creationTime = creationTime;
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    // Uses instanceof rather than a class comparison, so instances of a ComputerPackage subclass
    // can be equal; a null argument fails this test and returns false.
    if (!(o instanceof ComputerPackage))
    {
      return false;
    }
    ComputerPackage pkg = (ComputerPackage) o;
    // Epoch, times, patches and id are left out. Two packages with the same name, version and OS
    // but different epochs therefore compare equal.
    return Objects.equals(getName(), pkg.getName()) && Objects.equals(getVersion(), pkg.getVersion())
        && Objects.equals(getOsName(), pkg.getOsName());
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three values that equals compares, so equal packages land in the same hash
    // bucket.
    return Objects.hash(name, version, osName);
  }

  @Override
  public String toString()
  {
    // Patches are not printed, so calling toString does not touch the lazy collection.
    return "ComputerPackage[" +
        "id=" + getId() +
        ", name=" + name +
        ", version=" + version +
        ", osName=" + osName +
        ", epoch=" + epoch +
        ", creationTime=" + creationTime +
        ", announceTime=" + announceTime +
        ']';
  }
}
