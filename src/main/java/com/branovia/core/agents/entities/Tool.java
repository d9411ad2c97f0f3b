/*
 * JPA entity for a tool, stored in TOOLS with a unique name, a list of Vai entities it owns, a
 * lazily loaded icon and a comma-separated list of rule ids. Vais are cascaded and orphan-removed,
 * so dropping one from the list deletes it on flush. Vais load ordered by virtual version
 * descending, which makes the first element the one with the highest virtual version for
 * getVersion and getDisplayName. A tool with no vais reports itself as native.
 */
package com.branovia.core.agents.entities;

import com.google.common.collect.Lists;
import com.branovia.model.BaseEntity;
import com.branovia.model.BinaryContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "TOOLS")
@SequenceGenerator(name = "TOOLS_SEQ", allocationSize = 500)
public class Tool extends BaseEntity {

  private static final long serialVersionUID = 6584330439965270312L;

  @Id
  @GeneratedValue(generator = "TOOLS_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @Column(name = "NAME", nullable = false, unique = true, length = 128)
  private String name;

  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "TOOL_ID")
  @OrderBy("virtualVersion DESC")
  private List<Vai> vais = new ArrayList<>();

  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "ICON_ID", nullable = false, unique = true)
  private BinaryContent icon;

  @Column(name = "CREATED_ON")
  private long createdOn;

  @Column(name = "RULES_PRIORITIES", length = 2048, nullable = false)
  private String rulesPriorities = "";

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public List<Vai> getVais() {
    // Returns a copy, so callers must use addVai and removeVai to change the persisted list.
    return Lists.newArrayList(vais);
  }

  public void addVai(Vai vai) {
    this.vais.add(vai);
  }

  public void removeVai(Vai vai) {
    this.vais.remove(vai);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    // Reads the first vai, the one with the highest virtual version, and throws
    // IndexOutOfBoundsException when isNative is true because the list is empty.
    return vais.get(0).getToolVersion();
  }

  public String getDisplayName() {
    // Like getVersion, this needs at least one vai.
    return vais.get(0).getToolDisplayName();
  }

  public byte[] getIcon() {
    if (icon == null) {
      return null;
    }
    return icon.getContent();
  }

  public void setIcon(byte[] icon) {
    // Each call replaces the holder with a new BinaryContent, and orphan removal deletes the old
    // row. A null array still produces a non-null holder.
    BinaryContent binaryContent = new BinaryContent();
    binaryContent.setContent(icon);
    this.icon = binaryContent;
  }

  public long getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(long createdOn) {
    this.createdOn = createdOn;
  }

  public List<Long> getRulesPriorities() {
    // Blank text yields an immutable empty list. Otherwise each comma-separated part is parsed, so
    // "12,7" gives [12, 7], empty parts such as "12,,7" are skipped, and a non-numeric part throws
    // NumberFormatException.
    List<Long> result = Collections.emptyList();
    if (StringUtils.isNotBlank(rulesPriorities)) {
      String[] split = StringUtils.split(rulesPriorities, ",");
      result = new ArrayList<Long>(split.length);
      for (String ruleIdStr : split) {
        result.add(Long.parseLong(ruleIdStr));
      }
    }
    return result;
  }

  public boolean isNative() {
    return vais.isEmpty();
  }

  public void setRulesPriorities(List<Long> ruleIds) {
    // Stores [12, 7] as "12,7", and an empty list stores an empty string, which getRulesPriorities
    // reads back as an empty list.
    this.rulesPriorities = StringUtils.join(ruleIds, ",");
  }

}
