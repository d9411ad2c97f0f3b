/*
 * Maps one row of COLLECTED_DATA_ITEM through JPA: a named, versioned item with a separate display
 * version, an item code and a long text kept in its own entity. Setters return the entity itself,
 * so several values can be set in one chained expression.
 */
package com.branovia.management.ep_data_collection.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.LongText;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The database rejects a second row with the same NAME and VERSION pair, so storing a new version
 * of an item needs a new VERSION value.
 */
@Entity
@Table(name = "COLLECTED_DATA_ITEM", uniqueConstraints = {
  @UniqueConstraint(columnNames = {"NAME", "VERSION"})
})
@SequenceGenerator(name = "COLLECTED_DATA_ITEM_SEQ", allocationSize = 500)
public class CollectedDataItem extends BaseEntity {
  // The persistence provider reserves ids from the sequence 500 at a time, so ids can skip values.
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "COLLECTED_DATA_ITEM_SEQ")
  private Long id;

  @Column(name = "NAME")
  private String name;

  @Column(name = "VERSION")
  private String version;

  @Column(name = "DISPLAY_VERSION")
  private String displayVersion;

  // Persisting or removing this item cascades to its text, and replacing or clearing the text
  // deletes the old LongText row.
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "TEXT_ID")
  private LongText itemText;

  @Column(name = "ITEM_CODE")
  private String itemCode;

  // Null until the entity is persisted; with no setter, the id comes only from the sequence.
  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public CollectedDataItem setName(String name) {
    this.name = name;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public CollectedDataItem setVersion(String version) {
    this.version = version;
    return this;
  }

  public String getDisplayVersion() {
    return displayVersion;
  }

  public CollectedDataItem setDisplayVersion(String displayVersion) {
    this.displayVersion = displayVersion;
    return this;
  }

  public LongText getItemText() {
    return itemText;
  }

  public CollectedDataItem setItemText(LongText itemText) {
    this.itemText = itemText;
    return this;
  }

  public CollectedDataItem setItemCode(String itemCode) {
    this.itemCode = itemCode;
    return this;
  }

  public String getItemCode() {
    return itemCode;
  }
}
