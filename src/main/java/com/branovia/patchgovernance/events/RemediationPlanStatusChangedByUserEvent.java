/*
 * Plain event object, not a Spring ApplicationEvent, carrying one remediation plan; Lombok
 * generates its accessors, equals, hashCode and toString.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.RemediationPlan;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RemediationPlanStatusChangedByUserEvent {
    private RemediationPlan plan;

    public RemediationPlanStatusChangedByUserEvent(final RemediationPlan plan) {
        this.plan = plan;
    }
}
