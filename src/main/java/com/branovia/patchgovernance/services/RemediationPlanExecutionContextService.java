/*
 * Contract for reading, searching and saving RemediationPlanExecutionContext records. It includes
 * paged reads and a matching count for contexts that have a task type and end after a given time,
 * plus hooks for changed task items and for plan deletion.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.AgentTaskItem;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.time.LocalDateTime;
import java.util.List;

public interface RemediationPlanExecutionContextService {

    List<RemediationPlanExecutionContext> readAll();

    /**
     * page and rowsPerPage split the results, and the count method with the same date gives the
     * total to page over.
     */
    List<RemediationPlanExecutionContext> findByTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime date, int page, int rowsPerPage);

    int countTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime date);

    SearchResult<RemediationPlanExecutionContext> search(JsonQuery query);

    RemediationPlanExecutionContext read(Long id);

    RemediationPlanExecutionContext save(RemediationPlanExecutionContext remediationPlanExecutionContext);

    void changeTypeForProcessedTaskItems(List<AgentTaskItem> tasksChanged);

    void onRemediationPlanDeletion(RemediationPlan remediationPlan, RemediationPlanSnapshot snapshot);
}
