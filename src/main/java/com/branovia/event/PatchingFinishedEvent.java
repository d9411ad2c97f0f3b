/*
 * Plain event object, not a Spring ApplicationEvent, bundling a PgComputer, a RemediationPlan and
 * an AutomationTaskActivity; each is set through a chained setter and stays null until set.
 */
package com.branovia.event;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;

public class PatchingFinishedEvent {
    private PgComputer computer;
    private RemediationPlan remediationPlan;
    private AutomationTaskActivity taskActivity;

    /**
     * Each setter returns this, so a publisher can fill the event in one expression, in any order.
     */
    public PatchingFinishedEvent setComputer(PgComputer computer) {
        this.computer = computer;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    public PatchingFinishedEvent setRemediationPlan(RemediationPlan plan) {
        this.remediationPlan = plan;
        return this;
    }

    public RemediationPlan getRemediationPlan() {
        return remediationPlan;
    }

    public AutomationTaskActivity getTaskActivity() {
        return taskActivity;
    }

    public PatchingFinishedEvent setTaskActivity(AutomationTaskActivity taskActivity) {
        this.taskActivity = taskActivity;
        return this;
    }
}
