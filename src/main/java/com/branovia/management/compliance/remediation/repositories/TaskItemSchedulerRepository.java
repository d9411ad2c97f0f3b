/*
 * Reads, with one native SQL query, the UNKNOWN or SCHEDULED task items of activities created by
 * the 'Policy Manager' user whose compliance exceptions belong to a rule with a scheduler, and
 * returns each row as an Object[] in the order item id, scheduler id, exception status, exception
 * type.
 */
package com.branovia.management.compliance.remediation.repositories;

import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TaskItemSchedulerRepository extends JpaRepository<ComplianceRuleScheduler, Long> {

    /**
     * DISTINCT covers the whole inner select list, so one task item yields several rows when its
     * exceptions differ in rule, status or type.
     */
    @Query(value = "SELECT excpt.agent_task_item_id as AGENT_TASK_ITEM_ID, SCHEDULER_ID, excpt.status as STATUS, excpt.type as TYPE "
            + "FROM compliance_rules "
            + "INNER JOIN(SELECT DISTINCT(act.agent_task_item_id) as agent_task_item_id, rule_id, status, compliance_exceptions.type FROM compliance_exceptions "
            + "INNER JOIN    (SELECT activity.id as act_id, agent_task_item.id as agent_task_item_id FROM activity, agent_task, agent_task_item, appuser "
            + "      WHERE activity.id = agent_task.activity_id AND agent_task.id = agent_task_item.task_id "
            + "          AND agent_task_item.status IN ('UNKNOWN','SCHEDULED') "
            + "           AND activity.create_user_id = appuser.id AND appuser.username = 'Policy Manager') act "
            + "   ON activity_id = act.act_id) excpt ON compliance_rules.id = excpt.rule_id AND SCHEDULER_ID IS NOT NULL", nativeQuery = true)
    List<Object[]> findNotFinishedTaskItemWithScheduler();
}
