/*
 * Stores and queries execution contexts directly through a JPA EntityManager, and uses the query
 * engine only for JSON searches. The class-wide transaction covers every write, and each lookup
 * narrows it to read-only. The two bulk writers load the matching contexts and change fields on
 * them. JPA dirty checking then writes those managed entities at commit, so no save call follows.
 * LocalDateTime arguments are turned into Date in the system zone before binding.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.AgentTaskItem;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage and search of the execution contexts that tie plan, user, scheduler and system tasks to
 * their agent task items.
 */
@Service
@Transactional
public class RemediationPlanExecutionContextServiceImpl implements RemediationPlanExecutionContextService {

    /**
     * Largest number of ids bound into one IN clause; 2500 ids run as three queries of 1000, 1000
     * and 500.
     */
    private static final int CHUNK = 1000;

    /**
     * Shared tail of the page query and its count, so both filter the same rows: typed contexts
     * whose agent task item ended after the date.
     */
    private static final String TYPED_ENDED_AFTER =
            " from RemediationPlanExecutionContext c where c.taskType is not null and c.agentTaskItem.endDate > :date";

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private QueryEngineService queryEngineService;

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanExecutionContext> readAll() {
        return em.createQuery("select c from RemediationPlanExecutionContext c order by c.id",
                RemediationPlanExecutionContext.class).getResultList();
    }

    /** page counts from 0. */
    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanExecutionContext> findByTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime date, int page, int rowsPerPage) {
        // A negative page is treated as 0. Page 2 with 50 rows per page skips 100 rows and returns
        // at most 50. Ordering by id gives each page a fixed content.
        return em.createQuery("select c" + TYPED_ENDED_AFTER + " order by c.id", RemediationPlanExecutionContext.class)
                .setParameter("date", toDate(date))
                .setFirstResult(Math.max(0, page) * rowsPerPage)
                .setMaxResults(rowsPerPage)
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public int countTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime date) {
        return em.createQuery("select count(c)" + TYPED_ENDED_AFTER, Long.class)
                .setParameter("date", toDate(date)).getSingleResult().intValue();
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<RemediationPlanExecutionContext> search(JsonQuery query) {
        // A null query is replaced by JsonQuery.all() before it reaches the query engine.
        return queryEngineService.executeQuery(RemediationPlanExecutionContext.class, query == null ? JsonQuery.all() : query);
    }

    @Override
    @Transactional(readOnly = true)
    public RemediationPlanExecutionContext read(Long id) {
        return id == null ? null : em.find(RemediationPlanExecutionContext.class, id);
    }

    @Override
    public RemediationPlanExecutionContext save(RemediationPlanExecutionContext context) {
        // A new context is persisted and the same instance is returned. An existing one is merged,
        // and later changes must go through the managed copy JPA returns, not through the
        // argument.
        if (context.getId() == null) {
            em.persist(context);
            return context;
        }
        return em.merge(context);
    }

    /**
     * A scheduled user run that the agent side has processed is from then on an ordinary user run:
     * contexts of the given items that are USER_SCHEDULED become USER.
     */
    @Override
    public void changeTypeForProcessedTaskItems(List<AgentTaskItem> tasksChanged) {
        if (tasksChanged == null || tasksChanged.isEmpty()) {
            return;
        }
        // Null items, items without an id and repeated ids are dropped before chunking.
        List<Long> ids = tasksChanged.stream().filter(Objects::nonNull).map(AgentTaskItem::getId)
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        for (List<Long> chunk : ListUtils.partition(ids, CHUNK)) {
            // Only contexts still USER_SCHEDULED are selected, so contexts already USER or of any
            // other type keep their type.
            em.createQuery("select c from RemediationPlanExecutionContext c where c.agentTaskItem.id in :ids "
                            + "and c.taskType = :scheduled", RemediationPlanExecutionContext.class)
                    .setParameter("ids", chunk).setParameter("scheduled", PgTaskType.USER_SCHEDULED)
                    .getResultList()
                    .forEach(c -> c.setTaskType(PgTaskType.USER));
        }
    }

    /**
     * The plan's contexts keep their history: they stop pointing at the plan and point at its
     * snapshot instead.
     */
    @Override
    public void onRemediationPlanDeletion(RemediationPlan remediationPlan, RemediationPlanSnapshot snapshot) {
        // A null plan, or one never saved, has no contexts to move, so nothing happens.
        if (remediationPlan == null || remediationPlan.getId() == null) {
            return;
        }
        em.createQuery("select c from RemediationPlanExecutionContext c where c.remediationPlan.id = :id",
                        RemediationPlanExecutionContext.class)
                .setParameter("id", remediationPlan.getId()).getResultList()
                .forEach(c -> c.setRemediationPlan(null).setRemediationPlanSnapshot(snapshot));
    }

    private static Date toDate(LocalDateTime date) {
        // A null date becomes the epoch, so the filter then matches every context whose item ended
        // after it.
        return date == null ? new Date(0) : Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
    }
}
