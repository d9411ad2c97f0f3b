/*
 * Spring Data JPA repository for AgentTask entities keyed by Long. It adds one JPQL query that
 * treats tasks in status NONE or IN_PROGRESS as running.
 */
package com.branovia.core.activities.repositories;

import com.branovia.model.AgentTask;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AgentTaskRepository extends JpaRepository<AgentTask, Long> {

    @Query("select task from AgentTask task where task.status in (com.branovia.model.shared.AgentTaskStatus.NONE, com.branovia.model.shared.AgentTaskStatus.IN_PROGRESS)")
    List<AgentTask> findAllRunningTasks();
}
