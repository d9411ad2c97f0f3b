/*
 * JPA entity for one packaged build of a tool, stored in VAIS. It holds tool name, version,
 * display name, virtual version, architecture, OS family, a unique path, linked Os rows,
 * comma-joined capabilities and a JSON variables document kept in a separate LongText row.
 * Variables are written as raw text and parsed with Jackson into a CustomConfig on each read, so a
 * parse failure is logged and yields an empty list instead of an exception. Capabilities
 * round-trip through one comma-separated column.
 */
package com.branovia.core.agents.entities;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.os.entities.Os;
import com.branovia.model.BaseEntity;
import com.branovia.model.LongText;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.packaging.CustomConfig;
import com.branovia.packaging.Variable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "VAIS")
@SequenceGenerator(name = "VAIS_SEQ", allocationSize = 500)
public class Vai extends BaseEntity {

  private static final long serialVersionUID = -2727199820965666499L;

  /**
   * Marked transient so the persistence layer does not try to map the logger as a column.
   */
  @Transient
  private Logger logger = LoggerFactory.getLogger(getClass());

  @Id
  @GeneratedValue(generator = "VAIS_SEQ", strategy = GenerationType.SEQUENCE)
  private Long id;

  @Column(name = "UNIQUE_NAME", nullable = false)
  private String uniqueName;

  @Column(name = "TOOL_NAME", nullable = false)
  private String toolName;

  @Column(name = "TOOL_VERSION", nullable = false)
  private String toolVersion;

  /**
   * The path must be unique across all rows, so no two vais can share a path.
   */
  @Column(name = "PATH", nullable = false, unique = true)
  private String path;
  @Column(name = "TOOL_DISPLAY_NAME", nullable = false)
  private String toolDisplayName;
  @Column(name = "VIRTUAL_VERSION", nullable = false)
  private String virtualVersion;
  /**
   * The enum is stored by constant name, so renaming a constant would leave existing rows
   * unreadable.
   */
  @Column(name = "ARCHITECTURE", nullable = false, length = 32)
  @Enumerated(EnumType.STRING)
  private OsArchitecture architecture;

  @Column(name = "OS_FAMILY", nullable = false, length = 32)
  @Enumerated(EnumType.STRING)
  private OsFamily osFamily;

  /**
   * The join table VAIS_OS links vais to Os rows, and no cascade is declared, so Os rows must
   * already be persisted.
   */
  @ManyToMany
  @JoinTable(name = "VAIS_OS", joinColumns = @JoinColumn(name = "VAI_ID"), inverseJoinColumns = @JoinColumn(name = "OS_ID"))
  private Collection<Os> supportedOs;

  @Column(name = "CAPABILITIES")
  private String capabilities;

  /**
   * All operations cascade, so the new LongText created by setVariables is saved together with the
   * vai.
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @JoinColumn(name = "CONTENT_ID", nullable = false, unique = true)
  private LongText variables;

  public Long getId() {
    return id;
  }

  public List<Variable> getVariables() {
    List<Variable> result = Collections.emptyList();
    try {
      // Builds a new ObjectMapper on every call, and the stored JSON must map to a CustomConfig.
      ObjectMapper objectMapper = new ObjectMapper();
      Variable[] variables = objectMapper.readValue(this.variables.getContent(), CustomConfig.class).getVariables();
      // Arrays.asList returns a fixed-size view, so adding to or removing from the result throws.
      result = Arrays.asList(variables);
    } catch (IOException e) {
      // Logs only the exception message without the stack trace, and the method then returns the
      // empty list.
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to read variables of vai " + uniqueName + ".  Exception: " + e.getMessage());
      }
    }
    return result;
  }

  public void setVariables(String variables) {
    // Each call creates a fresh LongText instead of updating the one already attached.
    this.variables = new LongText();
    this.variables.setContent(variables);
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public void setUniqueName(String uniqueName) {
    this.uniqueName = uniqueName;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getToolName() {
    return toolName;
  }

  public void setToolName(String toolName) {
    this.toolName = toolName;
  }

  public String getToolVersion() {
    return toolVersion;
  }

  public void setToolVersion(String toolVersion) {
    this.toolVersion = toolVersion;
  }

  public String getToolDisplayName() {
    return toolDisplayName;
  }

  public void setToolDisplayName(String displayName) {
    this.toolDisplayName = displayName;
  }

  public String getVirtualVersion() {
    return virtualVersion;
  }

  public void setVirtualVersion(String virtualVersion) {
    this.virtualVersion = virtualVersion;
  }

  public OsArchitecture getArchitecture() {
    return architecture;
  }

  public void setArchitecture(OsArchitecture architecture) {
    this.architecture = architecture;
  }

  public OsFamily getOsFamily() {
    return osFamily;
  }

  public void setOsFamily(OsFamily osFamily) {
    this.osFamily = osFamily;
  }

  public Collection<Os> getSupportedOs() {
    return supportedOs;
  }

  public void setSupportedOs(Collection<Os> os) {
    supportedOs = os;
  }

  public Collection<String> getCapabilities() {
    Collection<String> result = Collections.emptyList();
    // A blank or null column gives an immutable empty list. Otherwise "AGENTLESS,UNSTOPPABLE"
    // splits into two entries, and empty parts are dropped.
    if (StringUtils.isNoneBlank(capabilities)) {
      result = Arrays.asList(StringUtils.split(capabilities, ","));
    }
    return result;
  }

  public void setCapabilities(Collection<String> capabilities) {
    // Joins the values with commas, so a value that itself contains a comma comes back as two
    // entries on read, and a null collection stores null.
    this.capabilities = StringUtils.join(capabilities, ",");
  }
}
