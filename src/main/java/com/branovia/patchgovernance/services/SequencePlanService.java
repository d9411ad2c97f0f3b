/*
 * Declares the operations on sequence plans, which are created, updated, read, deleted, activated,
 * cancelled and have their current entry approved. Two hooks tie them to remediation plans: one
 * takes a plan and one takes a user status-change event. No method declares a checked exception.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent;

import java.util.List;

public interface SequencePlanService {

    SequencePlan createSequencePlan(final SequencePlan sequencePlan);

    void updateSequencePlan(final Long sequencePlanId, final SequencePlan sequencePlan);

    SequencePlan getById(final Long sequencePlanId);

    List<SequencePlan> getAll();

    void deleteSequence(final Long sequencePlanId);

    void activateSequence(final Long sequencePlanId);

    /**
     * adminCancel is passed as a flag, so the same sequence can be cancelled through two distinct
     * paths.
     */
    void cancelSequence(final Long sequencePlanId, final boolean adminCancel);

    void checkAndActivateNextPlanIfNeeded(final RemediationPlan remediationPlan);

    void onRpChangeStatusEvent(final RemediationPlanStatusChangedByUserEvent event);

    void approveCurrent(final Long sequenceId);
}
