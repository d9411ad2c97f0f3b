/*
 * Spring application event about one remediation plan, carrying the plan, a list of update status
 * records and an event type. The type starts as EventType.CHANGE, so a publisher needs setType
 * only for another kind, and every setter returns this for chaining.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.EventType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class RemediationPlanChangeEvent extends ApplicationEvent {

    /**
     * This default holds only when setType is never called; setType(null) leaves the type null.
     */
    private EventType type = EventType.CHANGE;
    private RemediationPlan remediationPlan;
    /**
     * Null until setUpdateStatusList is called; the given list is stored as it is.
     */
    private List<RemediationPlanUpdateStatus> updateStatusList;

    public RemediationPlanChangeEvent(Object source) {
        super(source);
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public RemediationPlanChangeEvent setRemediationPlan(RemediationPlan remediationPlan) {
        this.remediationPlan = remediationPlan;
        return this;
    }

    public List<RemediationPlanUpdateStatus> getUpdateStatusList() {
        return updateStatusList;
    }

    public RemediationPlanChangeEvent setUpdateStatusList(List<RemediationPlanUpdateStatus> updateStatusList) {
        this.updateStatusList = updateStatusList;
        return this;
    }

    public EventType getType() {
        return type;
    }

    public RemediationPlanChangeEvent setType(EventType type) {
        this.type = type;
        return this;
    }
}
