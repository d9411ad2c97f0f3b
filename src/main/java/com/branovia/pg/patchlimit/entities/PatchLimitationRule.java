/*
 * JPA entity for the PG_PATCH_LIMIT_RULE table: a named patch limitation rule linked to patch
 * filters and saved filters through join tables. It also holds an enabled flag and audit fields
 * for the creating and modifying user. Lombok supplies the getters. The hand-written setters each
 * assign one field and return this, so calls chain, as in new
 * PatchLimitationRule().setName("n").setEnabled(true).
 */
package com.branovia.pg.patchlimit.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PatchFilter;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;

@Entity
@Table(name = "PG_PATCH_LIMIT_RULE")
@Getter
public class PatchLimitationRule extends BaseEntity {
  /**
   * The id comes from the sequence generator named PG_PATCH_FILTER_SEQ when the entity is
   * persisted.
   */
  @Id
  @GeneratedValue(generator = "PG_PATCH_FILTER_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @Column(name = "NAME")
  private String name;

  @Column(name = "DESCRIPTION")
  private String description;

  /**
   * ManyToMany fetching is lazy by default; each row of PG_PATCH_RULE_TO_FILTER pairs a RULE_ID
   * with a FILTER_ID.
   */
  @ManyToMany
  @JoinTable(name = "PG_PATCH_RULE_TO_FILTER", joinColumns = @JoinColumn(name = "RULE_ID"), inverseJoinColumns = @JoinColumn(name = "FILTER_ID"))
    private List<PatchFilter> patchFilters;

  /**
   * Lazy, so the list is loaded on first access, which needs an open persistence context.
   */
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "PG_PATCH_RULE_TO_SAVED_FILTER", joinColumns = @JoinColumn(name = "RULE_ID"), inverseJoinColumns = @JoinColumn(name = "FILTER_ID"))
  private List<SavedFilter> savedFilters;

  /**
   * A boxed Boolean, so the flag can be null as well as true or false.
   */
  @Column(name = "ENABLED")
  private Boolean enabled;

  /**
   * Eager, so the creating user is loaded together with the rule.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "CREATED_BY_ID")
  private AppUser createdBy;

  /**
   * Stored with both the date and the time of day.
   */
  @Column(name = "CREATION_TIME")
  @Temporal(TemporalType.TIMESTAMP)
  private Date creationTime;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "MODIFIED_BY_ID")
  private AppUser modifiedBy;

  @Column(name = "MODIFICATION_TIME")
  @Temporal(TemporalType.TIMESTAMP)
  private Date modificationTime;

  /**
   * Private, so code outside the class cannot assign the generated id.
   */
  private PatchLimitationRule setId(Long id) {
    this.id = id;
    return this;
  }

  public PatchLimitationRule setName(String name) {
    this.name = name;
    return this;
  }

  public PatchLimitationRule setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * Stores the given list reference itself, so later changes to that list show up in the rule.
   */
  public PatchLimitationRule setPatchFilters(List<PatchFilter> patchFilters) {
    this.patchFilters = patchFilters;
    return this;
  }

  public PatchLimitationRule setSavedFilters(List<SavedFilter> savedFilters) {
    this.savedFilters = savedFilters;
    return this;
  }

  public PatchLimitationRule setEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public PatchLimitationRule setCreatedBy(AppUser createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public PatchLimitationRule setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
    return this;
  }

  public PatchLimitationRule setModifiedBy(AppUser modifiedBy) {
    this.modifiedBy = modifiedBy;
    return this;
  }

  public PatchLimitationRule setModificationTime(Date modificationTime) {
    this.modificationTime = modificationTime;
    return this;
  }
}
