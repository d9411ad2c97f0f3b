/*
 * Contract for building a new RemediationPlan from an AutoRPRule and for a hook to call before
 * that rule is deleted; both calls may raise PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.RemediationPlan;

public interface AutoRemediationPlanEvaluationService {
    RemediationPlan createNewAutoRemediationPlan(AutoRPRule autoRPRule, final boolean trySavePatches) throws BranoviaException, PermissionException, JsonProcessingException;

    void notifyBeforeRuleDeleted(AutoRPRule autoRPRule) throws PermissionException;
}
