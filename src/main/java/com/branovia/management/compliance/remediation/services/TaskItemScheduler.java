/*
 * Mutable holder that pairs an agent task item with the scheduler of its exception's rule and with
 * that exception's status and type; each setter returns this, so a query row can be built in one
 * chained expression.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;
import com.branovia.model.AgentTaskItem;

public class TaskItemScheduler {

    private AgentTaskItem agentTaskItem;
    /**
     * Left null when the exception is CLOSED or the scheduler id does not resolve; the time-frame
     * check treats null as no restriction.
     */
    private ComplianceRuleScheduler scheduler;
    private ComplianceExceptionStatus status;
    private ComplianceExceptionType type;

    public AgentTaskItem getAgentTaskItem() {
        return agentTaskItem;
    }

    public TaskItemScheduler setAgentTaskItem(AgentTaskItem agentTaskItem) {
        this.agentTaskItem = agentTaskItem;
        return this;
    }

    public ComplianceRuleScheduler getScheduler() {
        return scheduler;
    }

    public TaskItemScheduler setScheduler(ComplianceRuleScheduler scheduler) {
        this.scheduler = scheduler;
        return this;
    }

    public ComplianceExceptionStatus getStatus() {
        return status;
    }

    public TaskItemScheduler setStatus(ComplianceExceptionStatus status) {
        this.status = status;
        return this;
    }

    public ComplianceExceptionType getType() {
        return type;
    }

    public TaskItemScheduler setType(ComplianceExceptionType type) {
        this.type = type;
        return this;
    }
}
