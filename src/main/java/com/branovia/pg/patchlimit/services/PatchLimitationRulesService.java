/*
 * Declares the service for patch limitation rules. It offers create, read, update, delete and
 * search, each taking the acting AppUser, plus lookups by patch, patch filter, saved filter and
 * computer. It also declares status-update hooks for patch filter changes and deletions and for
 * assigning a computer to a ComputerGroup or removing it. The rule-level methods return entities,
 * while the methods that take a user return PatchLimitationRuleDto.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleAffectedComputersDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleDto;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface PatchLimitationRulesService {
  List<PatchLimitationRule> readAllRules();

  PatchLimitationRuleDto createRule(PatchLimitationRuleDto dto, AppUser appUser);

  PatchLimitationRuleDto readRuleById(Long id, AppUser appUser);

  PatchLimitationRuleDto updateRule(Long id, PatchLimitationRuleDto dto, AppUser appUser);

  void deleteRule(Long id, AppUser appUser);

  /**
   * Returns the concrete HashSet type, not Set, so implementations are bound to that class.
   */
  HashSet<Long> getIgnoredPatchIdsForComputer(PgComputer computer);

  void updatePatchStatusesOnPatchFilterChange(PatchFilter patchFilter);

  List<String> getRuleNamesBy(Long patchId);

  void updatePatchStatusesOnPatchFilterDelete(PatchFilter patchFilter);

  SearchResult<PatchLimitationRuleDto> search(JsonQuery query, AppUser appUser);

  Collection<PatchLimitationRule> findByPatchFilters(Collection<PatchFilter> patchFilters);

  public List<PatchLimitationRule> findBySavedFiltersIn(List<SavedFilter> savedFilters);

  /**
   * Collects update ids from a list of rules that the caller supplies, not from the stored rules.
   */
  HashSet<Long> getUpdateIds(List<PatchLimitationRule> patchLimitationRules);

  /**
   * Declares the permission exception by its fully qualified name in the throws clause, so callers
   * must deal with that type.
   */
  void validateRules() throws com.branovia.model.shared.exceptions.PermissionException;

  List<Long> getAffectedComputersIds(PatchLimitationRule patchLimitationRule);

  void lockLimitationRecordsBySavedFilters(Set<SavedFilter> lockSavedFiltersByHashCode);

  /**
   * Forms a pair with the unassign method below, and both take a computer id and a group.
   */
  void updatePatchStatusesOnComputerAssignToGroup(Long computerId, ComputerGroup computerGroup);

  void updatePatchStatusesOnComputerUnassignFromGroup(Long computerId, ComputerGroup computerGroup);

  List<PatchLimitationRuleAffectedComputersDto> getAffectedComputersByRulesId(List<Long> rulesIds);
}
