/*
 * Spring application event describing update status changes within one remediation plan. It
 * carries the plan, a map from each patch to the set of computers tied to it, and a list of update
 * status records. The map and the list are stored as given, not copied. Setters return this so a
 * publisher can chain them after construction, and toString prints all three fields.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationEvent;

public class RemediationPlanUpdateStatusChangeEvent extends ApplicationEvent {

    private RemediationPlan remediationPlan;
    /**
     * Keyed by patch, so lookups depend on how UpdatePatch defines equals and hashCode; each value
     * is a set, so a computer equal to one already in it is not added twice.
     */
    private Map<UpdatePatch, Set<PgComputer>> patchToCompMap;
    private List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses;

    public RemediationPlanUpdateStatusChangeEvent(Object source) {
        super(source);
    }

    public RemediationPlanUpdateStatusChangeEvent setRemediationPlan(RemediationPlan plan){
        this.remediationPlan=plan;
        return this;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public Map<UpdatePatch, Set<PgComputer>> getPatchToCompMap() {
        return patchToCompMap;
    }

    public RemediationPlanUpdateStatusChangeEvent setPatchToCompMap(Map<UpdatePatch, Set<PgComputer>> patchToCompMap) {
        this.patchToCompMap = patchToCompMap;
        return this;
    }

    public RemediationPlanUpdateStatusChangeEvent setRemediationPlanUpdateStatuses(List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses) {
        this.remediationPlanUpdateStatuses = remediationPlanUpdateStatuses;
        return this;
    }

    public List<RemediationPlanUpdateStatus> getRemediationPlanUpdateStatuses() {
        return remediationPlanUpdateStatuses;
    }

    @Override
    public String toString() {
        // Prints the whole map and list, so the output grows with the number of patches, computers
        // and statuses and depends on those classes' own toString.
        return "RemediationPlanUpdateStatusChangeEvent{" +
                "remediationPlan=" + remediationPlan +
                ", patchToCompMap=" + patchToCompMap +
                ", remediationPlanUpdateStatuses=" + remediationPlanUpdateStatuses +
                '}';
    }
}
