/*
 * Contract for creating and updating an AutoRPRule, where each call returns a Result that pairs
 * the persisted rule with a flag saying whether its schedule changed.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;

public interface AutoRPRuleHelperService {

  Result createAutoRPRule(AutoRPRule autoRPRuleToCreate) throws PermissionException;
  Result updateAutoRPRule(AutoRPRule updatedAutoRPRule) throws PermissionException;

  /**
   * Both fields are final and set only by the constructor, so a Result cannot change after the
   * service builds it.
   */
  class Result {
    private final boolean scheduleChanged;
    private final AutoRPRule persisted;
    public Result(final boolean scheduleChanged, final AutoRPRule persisted) {
      this.scheduleChanged = scheduleChanged;
      this.persisted = persisted;
    }
    public AutoRPRule getPersisted() {
      return this.persisted;
    }
    public boolean isScheduleChanged() {
      return this.scheduleChanged;
    }
  }
}
