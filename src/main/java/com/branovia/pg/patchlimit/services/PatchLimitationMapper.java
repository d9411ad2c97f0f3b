/*
 * Declares a holder of PatchLimitationRule lists and of maps keyed by Long to HashSet<Long> of
 * patch ids and computer ids. Statuses are fed in one at a time, and copyData copies state from
 * another instance of the same type.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface PatchLimitationMapper {
  public List<PatchLimitationRule> getRules();

  void testStatusForRule(ComputerUpdateStatus status);

  /**
   * Overloads the status test, so it takes either the entity or its data DTO.
   */
  void testStatusForRule(ComputerUpdateStatusDataDto statusData);

  public List<PatchLimitationRule> getAllRules();

  public Map<Long, HashSet<Long>> getPatchIdsForRule();

  public Map<Long, HashSet<Long>> getComputerIdsForRule();

  /**
   * Takes another mapper of the same interface as the source, so one instance can be filled from
   * another.
   */
  void copyData(PatchLimitationMapper patchLimitationMapper);
}
