/*
 * Declares conversions between PatchLimitationRule entities and their DTOs: a full DTO, a slim
 * DTO, an affected-computers DTO, a slim DTO for a PatchFilter, and a conversion back to an
 * entity. It also declares a read-only check that combines rule ids, selected groups and two
 * users.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleAffectedComputersDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleDto;
import com.branovia.pg.patchlimit.dtos.SlimPatchFilterDto;
import com.branovia.pg.patchlimit.dtos.SlimPatchLimitationRuleDto;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.rest.dtos.SimpleDto;

import java.util.List;
import java.util.Set;

public interface PatchLimitationConverter {
  /**
   * The full DTO needs a precomputed set of ignored patch ids and the current user, so each caller
   * must build that set first; the slim conversions need only the rule.
   */
  PatchLimitationRuleDto toDto(PatchLimitationRule rule, Set<Long> allIgnoredPatchIdsForRules,
      AppUser currentUser);

  PatchLimitationRuleAffectedComputersDto toAffectedComputersDto(PatchLimitationRule rule);

  /**
   * Takes both the current user and the rule's creator, and also takes the rule ids and the
   * selected groups.
   */
  boolean isPatchLimitationRuleReadOnly(Set<Long> ruleIds, List<SimpleDto> selectedGroups,
      AppUser currentUser, AppUser creator);

  PatchLimitationRule toEntity(PatchLimitationRuleDto dto);

  /**
   * Overloads toDto by parameter type; a PatchFilter argument selects this slim form and not the
   * rule conversion.
   */
  SlimPatchFilterDto toDto(PatchFilter patchFilter);

  SlimPatchLimitationRuleDto toSlimDto(PatchLimitationRule rule);
}
