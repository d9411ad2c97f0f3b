/*
 * Creates three endpoints and gives pending WSUS group operations to the first two only. It
 * submits all three to WsusClientAssignService, then runs WsusClientAssignJob three times: with
 * the configured product type, with "Server" and no discovery source, and with one. It then checks
 * the task items, execution contexts and bulk tasks each endpoint got, and cancels one task
 * through the activities route. The product type is swapped by reflection on the unproxied
 * properties bean, and a finally block restores it and removes the discovery source.
 */
package com.branovia.core.groups.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.groups.entities.WsusGroupActivity;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.properties.BranoviaProperties;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * WsusClientAssignJob sends each submitted endpoint's pending group operations to it as a system task
 * and links the task item to the operation; an endpoint without operations is dropped. The job does
 * nothing for the default product type, nor without a WSUS discovery source. A queued task is
 * cancelled through the activities route, which finds it by its execution context.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class WsusClientAssignJobTest {

    @Autowired
    private WsusClientAssignJob job;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private WsusClientAssignService assignService;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void pendingOperationsAreSentToTheirEndpoints() throws Exception {
        // Each tx.execute commits, so this random eight-character suffix keeps these rows and
        // names apart from rows other tests or runs leave behind.
        String s = UUID.randomUUID().toString().substring(0, 8);
        // All three endpoints are committed together, but only the first two get an operation
        // below, so the third is the endpoint without operations.
        Long[] ids = tx.execute(t -> new Long[] {server("wa-" + s), server("wb-" + s), server("wc-" + s)});
        Long[] ops = tx.execute(t -> new Long[] {operation(ids[0], s), operation(ids[1], s)});
        // The test requires an empty result from submitEndpoints for all three ids before any job
        // run.
        assertThat(assignService.submitEndpoints(List.of(ids))).isEmpty();
        // The injected bean may be a Spring proxy, so the field is read and written on the
        // ultimate target, where the job's reads see the change; the original value is kept for
        // the finally block.
        BranoviaProperties target = AopTestUtils.getUltimateTargetObject(properties);
        Object productType = ReflectionTestUtils.getField(target, "productType");
        // This first run uses the product type as configured, and the assertion after the next run
        // covers both runs.
        job.run();
        // Switching to "Server" leaves the default product type, but no discovery source exists
        // yet, so the run below must still assign nothing.
        ReflectionTestUtils.setField(target, "productType", "Server");
        Long source = null;
        try {
            job.run();
            assertThat(assignTaskItem(ops[0])).as("default product type, then no WSUS discovery source").isNull();
            // The discovery source is committed in its own transaction so that the third run finds
            // it.
            source = tx.execute(t -> {
                WsusDiscoverySource ds = new WsusDiscoverySource();
                ds.setName("wsus-ds-" + s);
                em.persist(ds);
                return ds.getId();
            });
            job.run();
        } finally {
            ReflectionTestUtils.setField(target, "productType", productType);
            if (source != null) {
                Long id = source;
                tx.executeWithoutResult(t -> em.remove(em.find(WsusDiscoverySource.class, id)));
            }
        }

        tx.executeWithoutResult(t -> {
            for (int i = 0; i < 2; i++) {
                WsusGroupActivity op = em.find(WsusGroupActivity.class, ops[i]);
                assertThat(op.getAssignTaskItemId()).as("task item of endpoint %s", i).isNotNull();
                AgentTaskItem item = em.find(AgentTaskItem.class, op.getAssignTaskItemId());
                assertThat(item.getEndpointServer().getId()).isEqualTo(ids[i]);
                // Exactly one execution context must point at each task item, with task type
                // SYSTEM; the cancel route below finds tasks through these contexts.
                assertThat(em.createQuery("select c from RemediationPlanExecutionContext c where c.agentTaskItem = :i",
                                RemediationPlanExecutionContext.class).setParameter("i", item).getResultList())
                        .singleElement().satisfies(c -> assertThat(c.getTaskType()).isEqualTo(PgTaskType.SYSTEM));
            }
            // The third endpoint had no operation, so it must have neither a task item nor a bulk
            // run task.
            assertThat(em.createQuery("select count(i) from AgentTaskItem i where i.vm.id = :id", Long.class)
                    .setParameter("id", ids[2]).getSingleResult()).isZero();
            assertThat(em.createQuery("select count(b) from BulkRunTask b where b.endpointId = :id", Long.class)
                    .setParameter("id", ids[2]).getSingleResult()).isZero();
        });

        // the queued tasks are found through their execution contexts and cancelled
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // The saved admin is set as the principal, with the two authorities granted for the
        // activity routes.
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null,
                List.of(new SimpleGrantedAuthority("VIEW_ACTIVITIES"), new SimpleGrantedAuthority("APPLY_SERVICE"))));
        // The query is a JSON object encoded as a string inside the body and filters on the first
        // endpoint's server name, so only that endpoint's queued task should be cancelled.
        mvc.perform(post("/experimental/automation-activities/cancel/task").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"query\":\"{\\\"serverName\\\":\\\"wa-" + s + "\\\"}\",\"subQuery\":\"{}\"}"))
                .andExpect(status().isOk());
        // Here the query string holds JSON that is cut off after "serverName", and the route
        // answers 400.
        mvc.perform(post("/experimental/automation-activities/cancel/task").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"query\":\"{\\\"serverName\\\":\"}"))
                .andExpect(status().isBadRequest());
        tx.executeWithoutResult(t -> {
            Long a = em.find(WsusGroupActivity.class, ops[0]).getAssignTaskItemId();
            Long b = em.find(WsusGroupActivity.class, ops[1]).getAssignTaskItemId();
            assertThat(em.find(AgentTaskItem.class, a).getStatus()).isEqualTo(AgentTaskItemStatus.CANCELLED);
            // The second endpoint's task must survive both requests, which shows that the filter
            // and the rejected request cancelled nothing else.
            assertThat(em.find(AgentTaskItem.class, b).getStatus()).isNotEqualTo(AgentTaskItemStatus.CANCELLED);
        });

        // Only the status and the numeric type of "found" are checked, because the count depends
        // on the other data in the database.
        mvc.perform(get("/experimental/wsus-activities/run-sync")).andExpect(status().isOk())
                .andExpect(jsonPath("$.found").isNumber());
    }

    /**
     * Reads the operation's assign task item id in its own transaction; it stays null until a job
     * run links a task item.
     */
    private Long assignTaskItem(Long operationId) {
        return tx.execute(t -> em.find(WsusGroupActivity.class, operationId).getAssignTaskItemId());
    }

    /**
     * Must run inside a transaction, because it persists through the shared EntityManager; it
     * returns the generated id.
     */
    private Long server(String name) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setHostName(name);
        server.setIps(Collections.singletonList("10.0.0.1"));
        server.setStatus(EndpointServerStatus.OK);
        server.setPowerState(EndpointServerPowerState.UNKNOWN);
        server.setVlinkState(VLinkState.CONNECTED);
        em.persist(server);
        return server.getId();
    }

    /**
     * Stores one pending ADD operation for a group whose name carries the test suffix.
     */
    private Long operation(Long endpointId, String s) {
        WsusGroupActivity op = new WsusGroupActivity().setEndpointId(endpointId).setWsusId("wsus-" + s)
                .setOperations("[{\"action\":\"ADD\",\"group\":\"g-" + s + "\"}]");
        em.persist(op);
        return op.getId();
    }
}
