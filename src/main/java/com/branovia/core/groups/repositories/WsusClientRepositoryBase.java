/*
 * Manages per-endpoint bulk-run task rows of one BulkRunType. It finds connected endpoints whose
 * task has not started, creates or resets tasks for given endpoints, and deletes tasks that
 * succeeded or reached an iteration limit. The type, and whether an existing task may be
 * restarted, are fixed by the subclass constructor, and every query filters on that type.
 */
package com.branovia.core.groups.repositories;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.services.BulkRunType;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class WsusClientRepositoryBase implements BulkRunRepository {
    private final BulkRunType type;

    private final String findEndpointsQuery;
    private boolean reinitExisting;

    @PersistenceContext
    protected EntityManager em;

    public WsusClientRepositoryBase(BulkRunType type, boolean reinitExisting) {
        this.type = type;
        this.reinitExisting = reinitExisting;
        // Built once with the type name inlined; only the row limit is filled in per call through
        // the %d placeholder.
        findEndpointsQuery =
                "SELECT es.id FROM BULK_RUN_TASK ct " +
                        "JOIN ENDPOINT_SERVER es ON ct.endpoint_id = es.id " +
                        "WHERE ct.type = '" + type.name() + "' " +
                        "AND ct.start_time IS NULL " +
                        "AND es.vlink_state = 'CONNECTED' " +
                        "LIMIT %d";

    }

    /**
     * At most limit endpoint ids are returned, each with a task of this type that has no start
     * time and an endpoint whose vlink_state is CONNECTED.
     */
    public List<BigInteger> findEndpointIdNotStartedWithLimit(int limit) {
        return em.createNativeQuery(String.format(findEndpointsQuery, limit)).getResultList();
    }

    public Set<Long> initTasksWithEndpointIds(Collection<Long> ids) {
        Set<Long> rejected = new HashSet<>();
        for (Long id : ids) {
            BulkRunTask brt = readAssignTaskByEpId(id);

            // With no existing task a new one is persisted. An existing task has its start time,
            // iteration and success cleared only when reinitExisting is true, and is otherwise
            // rejected. Example: ids [1, 2] where only 2 has a task and reinitExisting is false
            // persist a task for 1 and return {2}.
            if (brt == null) {
                brt = new BulkRunTask()
                        .setEndpointId(id)
                        .setType(type);
                em.persist(brt);
            } else if (reinitExisting) {
                brt.setStartTime(null)
                        .resetIteration()
                        .setSuccess(null);
                em.merge(brt);
            } else {
                rejected.add(id);
            }
        }

        return rejected;
    }

    private BulkRunTask readAssignTaskByEpId(Long id) {
        return (BulkRunTask) em.createQuery("SELECT brt FROM BulkRunTask brt WHERE brt.endpointId = ?1 AND brt.type = ?2")
                .setParameter(1, id)
                .setParameter(2, type)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * Deletes the task only if it succeeded or its iteration reached the given limit. The return
     * value is the number of rows removed, so 0 means the task is still pending.
     */
    public int deleteEndpointByIdAndSuccessOrIterations(Long id, int iterations) {
        return em.createQuery("DELETE FROM BulkRunTask brt WHERE brt.endpointId = ?1 " +
                " AND brt.type = ?2 " +
                "AND (brt.success = true OR brt.iteration >= ?3)")
                .setParameter(1, id)
                .setParameter(2, type)
                .setParameter(3, iterations)
                .executeUpdate();
    }
}
