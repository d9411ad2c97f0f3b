/*
 * Contract for auto remediation-plan rules: permission-checked create, update, delete and bulk
 * revalidation, and a full listing paired with per-rule manage flags. It also offers plain reads,
 * a save with no checks, and lookups by schedule entry and by workflow.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.List;

/**
 * Only create, update, readAllScopedSorted, delete and validateAndUpdateAll declare
 * PermissionException; read, saveUnconditionally and the finders do not.
 */
public interface AutoRPRuleService {

	public AutoRPRule create(AutoRPRule autoRPRule) throws PermissionException;
	public AutoRPRule update(AutoRPRule autoRPRule) throws PermissionException;
	/**
	 * The two lists run in parallel: the Boolean at index i tells whether the current user may
	 * manage the rule at index i.
	 */
	public Pair<List<AutoRPRule>, List<Boolean>> readAllScopedSorted() throws PermissionException;
	public AutoRPRule read(Long id);
	public void delete(AutoRPRule rule) throws PermissionException;
	public void validateAndUpdateAll(List<AutoRPRule> autoRPRules) throws PermissionException;
	AutoRPRule saveUnconditionally(final AutoRPRule autoRPRule);
	/**
	 * The parameter holds ScheduleEntry objects, not ids.
	 */
	public List<AutoRPRule> findAllByScheduleEntryIn(Collection<ScheduleEntry> scheduleEntries);
  /**
   * Returns only the id and name of each rule that uses the given workflow.
   */
  List<UsedByAutoRPRuleDto> findAllByWorkflow(Long workflowId);
}
