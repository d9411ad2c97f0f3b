/*
 * Runs one native SQL query through the entity manager and converts its untyped rows into
 * UsageByServerAgents objects: findAll executes the query and hands the raw list to toTypedResult,
 * which reads the two columns of each row. The class holds no state besides the injected entity
 * manager.
 */
package com.branovia.metering.data;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Component;

@Component
public final class UsageByServerAgentsRepositoryImpl implements UsageByServerAgentsRepository {
    @PersistenceContext
    EntityManager entityManager;

    // Counts the connected, powered-on servers per number of non-vlink agents,
    // using the counter table as the list of possible agent counts.
    private final static String queryString =
              " select c.counter agents, count(endpoint_agent_count.agents) server_count from "
            + "   counter c join "
            + "   (select "
            + "         count(ev.id) as agents "
            + "    from "
            + "       endpoint_vagent ev "
            + "    join "
            + "       endpoint_server e on ev.endpoint_server_id=e.id "
            + "    where "
            + "       ev.agent_name<>'vlink' "
            + "       and e.vlink_state='CONNECTED' "
            + "       and e.vlink_status='INSTALLED' "
            + "       and e.power_state='ON' "
            + "    group by "
            + "       endpoint_server_id) as endpoint_agent_count on "
            + "    endpoint_agent_count.agents=c.counter group by c.counter";

    /**
     * The join with the counter table is inner, so an agent count with no counter row, or a
     * counter value with no servers, yields no row; for servers with 3, 3 and 5 agents the result
     * is (3, 2) and (5, 1).
     */
    public List<UsageByServerAgents> findAll() {
        Query query = entityManager.createNativeQuery(queryString);
        List<?> resultList = query.getResultList();
        return toTypedResult(resultList);
    }

    private List<UsageByServerAgents> toTypedResult(List<?> resultList) {
        List<UsageByServerAgents> result = new ArrayList<>(resultList.size());
        for (Object resultRowObject : resultList) {
            // Each row is an Object array of two columns; the casts expect the driver to return
            // both as BigInteger, and any other type throws ClassCastException.
            Object[] resultRow = (Object[]) resultRowObject;
            BigInteger agents = (BigInteger) resultRow[0];
            BigInteger serverCount = (BigInteger) resultRow[1];
            result.add(new UsageByServerAgents(agents.longValue(), serverCount.longValue()));
        }
        return result;
    }
}
