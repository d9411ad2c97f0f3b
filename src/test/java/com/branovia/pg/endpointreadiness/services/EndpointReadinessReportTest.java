/*
 * Integration tests of endpoint readiness: the report endpoint, the readiness built for a Solaris
 * 11 endpoint, and what happens once readiness is switched off in the settings. Each test creates
 * a fresh endpoint through endpointWithItsReadiness, which commits the server, creates its
 * computer and publishes a readiness reset as the system user. It then polls until the readiness
 * row can be read. Transactions commit, so names carry a random suffix to stay unique across runs.
 * Application events are recorded so the last test can check what was published.
 */
package com.branovia.pg.endpointreadiness.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.event.AsyncContext;
import com.branovia.event.ReadinessStateScriptChangeEvent;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** The readiness report lists an endpoint that was never tested and has reported no status, without a last tested or reported time;
 * a Solaris 11 endpoint whose connector is not ready takes the connector's status as its readiness; with readiness disabled, an
 * endpoint that reports no polling delay is not sent one. */
@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
class EndpointReadinessReportTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PgComputerService computerService;
    @Autowired
    private EndpointReadinessService readinessService;
    @Autowired
    private ReadinessScriptCache scriptCache;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * The query parameter is a JSON filter on this endpoint's id, so content[0] is this endpoint.
     * Its readiness has only been reset, so lastTested and lastReported are expected to be empty.
     */
    @Test
    void anUntestedEndpointIsListed() throws Exception {
        String name = "untested-" + UUID.randomUUID().toString().substring(0, 8);
        long id = endpointWithItsReadiness(name, OsFamily.WINDOWS, OsName.WINDOWS_10);

        mvc.perform(get("/experimental/patch-governance/endpoint-readiness/report").param("query", "{\"endpointServerId\":" + id + "}")
                        .with(SignedInUsers.admin(tx, em)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].computerName").value(name))
                .andExpect(jsonPath("$.content[0].lastTested").isEmpty())
                .andExpect(jsonPath("$.content[0].lastReported").isEmpty());
    }

    @Test
    void aSolaris11EndpointWithoutAReadyConnectorGetsItsConnectorStatusAsReadiness() throws Exception {
        // Nothing in the fixture marks a connector as ready. connectorReady is therefore UNKNOWN,
        // and the overall readiness takes that same value.
        long id = endpointWithItsReadiness("solaris-" + UUID.randomUUID().toString().substring(0, 8), OsFamily.SOLARIS, OsName.SOLARIS_11);

        EndpointReadiness readiness = tx.execute(t -> readinessService.readOne(id));
        assertThat(readiness.getConnectorReady()).isEqualTo(ReadinessCriteriaStatus.UNKNOWN);
        assertThat(readiness.getReady()).isEqualTo(ReadinessCriteriaStatus.UNKNOWN);
    }

    @Test
    void withReadinessDisabledAnEndpointThatReportsNoPollingDelayIsSentNone(ApplicationEvents events) throws Exception {
        long id = endpointWithItsReadiness("no-polling-" + UUID.randomUUID().toString().substring(0, 8), OsFamily.WINDOWS, OsName.WINDOWS_10);
        tx.executeWithoutResult(t -> em.find(EndpointServer.class, id).setCoreServerId(UUID.randomUUID() + "-CS"));
        EndpointReadiness readiness = tx.execute(t -> readinessService.readOne(id));
        // The cache's current Windows 10 digest is passed as the reported digest, so the null
        // polling delay is the input under test.
        String digest = scriptCache.getScript(OsName.WINDOWS_10).getDigest();
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        String settings = "/experimental/patch-governance/endpoint-readiness/settings";
        String before = mvc.perform(get(settings).with(admin)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        try {
            mvc.perform(post(settings).with(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content(before.replace("\"enabled\":true", "\"enabled\":false"))).andExpect(status().isOk());
            mvc.perform(get(settings).with(admin)).andExpect(jsonPath("$.enabled").value(false));
            // Drops events recorded so far, so the assertion sees only what
            // updatePollingDelayAndScriptIfNeeded publishes.
            events.clear();

            readinessService.updatePollingDelayAndScriptIfNeeded(readiness, null, digest);

            assertThat(events.stream(ReadinessStateScriptChangeEvent.class)).isEmpty();
        } finally {
            mvc.perform(post(settings).with(admin).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(before));
        }
    }

    /**
     * The server is committed first so the system-user transaction can load it by id. The loop
     * then waits for readOne to return a row, up to 100 tries 100 ms apart (about ten seconds). It
     * returns the id even if no row has appeared by then.
     */
    private long endpointWithItsReadiness(String name, OsFamily osFamily, OsName osName) throws InterruptedException {
        long id = tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setOsFamily(osFamily);
            server.setOsName(osName);
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return server.getId();
        });
        // the computer, then the readiness reset that builds its (untested) readiness once committed
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> {
            EndpointServer server = em.find(EndpointServer.class, id);
            computerService.createPgComputer(server, true);
            readinessService.publishReadinessReset(server);
        }));
        // Each check runs in its own transaction, so it can see readiness rows committed after the
        // loop began.
        for (int i = 0; i < 100 && tx.execute(t -> readinessService.readOne(id)) == null; i++) {
            Thread.sleep(100);
        }
        return id;
    }
}
