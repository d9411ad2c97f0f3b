/*
 * Contract that computes a PredictivePatchingDto from a plan name, patch filter ids, execution
 * context ids, a remediation plan id and a further id, and may throw PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingDto;

import java.util.List;

public interface PredictivePatchingService {
    PredictivePatchingDto calculatePredictivePatching(String planName, List<Long> patchFilterIds, List<Long> executionContextIds,
                                                      Long remediationPlanId, Long id) throws PermissionException;
}
