/*
 * Describes a smart group for transfer: its identity, name and description, its filters, linked
 * computer-group ids, counts, limitation rules, remediation plans and several flags. Lombok's
 * @Data generates the getters, equals, hashCode and toString, while the hand-written setters
 * return this so a DTO can be built by chaining calls.
 */
package com.branovia.computergroups.dtos;

import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilterType;
import com.branovia.pg.patchlimit.dtos.SlimPatchLimitationRuleDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SmartGroupDto {
  /**
   * Equality and hashCode use id alone: two DTOs with the same id are equal whatever their other
   * fields hold, two with null ids are equal as well, and changing id while an instance sits in a
   * HashSet or serves as a HashMap key leaves it unreachable there.
   */
  @EqualsAndHashCode.Include
  private Integer id;
  private String name;
  private String description;
  private Boolean forPatching;
  private SavedFilterType type;
  private GroupStatus status;
  private UserDto createdBy;
  private UserDto updatedBy;
  private Collection<SmartGroupFilterDto> filters;
  private Collection<Integer> computerGroups;
  private Integer computersCount;
  private Map<GroupStatus, Long> endpointsGroupStatusMap;
  private List<SlimPatchLimitationRuleDto> limitationRules;
  private CountersDto counters;
  /**
   * Boolean wrappers such as this one stay null until set, so unboxing them in a condition throws
   * NullPointerException.
   */
  private Boolean inActivatedRp;
  private List<SmartGroupRemediationPlan> remediationPlans;
  private Boolean inPolicyRule;
  private Boolean editFilters;
  private Boolean readOnly;
  /**
   * Primitive, so it defaults to false; for a boolean field named isScoped Lombok names the getter
   * isScoped(), not isIsScoped().
   */
  private boolean isScoped;

  public SmartGroupDto setId(final Integer id) {
    this.id = id;
    return this;
  }

  public SmartGroupDto setName(final String name) {
    this.name = name;
    return this;
  }

  public SmartGroupDto setDescription(final String description) {
    this.description = description;
    return this;
  }

  public SmartGroupDto setForPatching(final Boolean forPatching) {
    this.forPatching = forPatching;
    return this;
  }

  public SmartGroupDto setType(final SavedFilterType type) {
    this.type = type;
    return this;
  }

  public SmartGroupDto setStatus(final GroupStatus status) {
    this.status = status;
    return this;
  }

  public SmartGroupDto setCreatedBy(final UserDto createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public SmartGroupDto setUpdatedBy(final UserDto updatedBy) {
    this.updatedBy = updatedBy;
    return this;
  }

  public SmartGroupDto setFilters(final Collection<SmartGroupFilterDto> filters) {
    this.filters = filters;
    return this;
  }

  public SmartGroupDto setComputerGroups(final Collection<Integer> computerGroups) {
    this.computerGroups = computerGroups;
    return this;
  }

  public SmartGroupDto setComputersCount(final Integer computersCount) {
    this.computersCount = computersCount;
    return this;
  }

  public SmartGroupDto setEndpointsGroupStatusMap(final Map<GroupStatus, Long> endpointsGroupStatusMap) {
    this.endpointsGroupStatusMap = endpointsGroupStatusMap;
    return this;
  }

  public SmartGroupDto setLimitationRules(final List<SlimPatchLimitationRuleDto> limitationRules) {
    this.limitationRules = limitationRules;
    return this;
  }

  public SmartGroupDto setCounters(final CountersDto counters) {
    this.counters = counters;
    return this;
  }

  public SmartGroupDto setInActivatedRp(final Boolean inActivatedRp) {
    this.inActivatedRp = inActivatedRp;
    return this;
  }

  public SmartGroupDto setRemediationPlans(final List<SmartGroupRemediationPlan> remediationPlans) {
    this.remediationPlans = remediationPlans;
    return this;
  }

  public SmartGroupDto setInPolicyRule(final Boolean inPolicyRule) {
    this.inPolicyRule = inPolicyRule;
    return this;
  }

  public SmartGroupDto setEditFilters(final Boolean editFilters) {
    this.editFilters = editFilters;
    return this;
  }

  public SmartGroupDto setReadOnly(final Boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public SmartGroupDto setScoped(final boolean isScoped) {
    this.isScoped = isScoped;
    return this;
  }
}
