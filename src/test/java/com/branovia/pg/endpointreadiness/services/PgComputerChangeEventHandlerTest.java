/*
 * Checks that a change to a computer's management state leads to an exemption being audited or
 * removed for its endpoint. The test saves an endpoint server, creates its PgComputer as the
 * system user, and then switches the shared BranoviaProperties bean to the "Server" product type.
 * With that product type active it sets the computer to vulnerability-parser management and then
 * back to managed. The audit is written asynchronously, so the test polls the LogEntry table until
 * the expected message appears.
 */
package com.branovia.pg.endpointreadiness.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.event.AsyncContext;
import com.branovia.model.EndpointServer;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The readiness side of a computer change (a product-type job): an endpoint's computer that becomes
 * known only from a vulnerability scan gets an exemption audited, and loses it when it is managed again.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PgComputerChangeEventHandlerTest {

    @Autowired
    private PgComputerService computerService;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void managementChangesOfAComputerAreAuditedAsExemptions() throws Exception {
        String name = "rdy-" + UUID.randomUUID().toString().substring(0, 8);
        // The server is saved in its own committed transaction so that the async code and later
        // transactions can load it by id.
        Long serverId = tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name);
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return server.getId();
        });
        // Creation runs as the system user inside a transaction; the computer is what manage()
        // later reads back through the endpoint server.
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> computerService.createPgComputer(em.find(EndpointServer.class, serverId), true)));

        // The properties bean may be a proxy; unwrapping it makes the reflective write land on the
        // object whose field the listener reads.
        BranoviaProperties target = AopTestUtils.getUltimateTargetObject(properties);
        Object productType = ReflectionTestUtils.getField(target, "productType");
        // The Spring context is cached and shared between test classes, so the old product type is
        // saved above and restored in the finally block.
        ReflectionTestUtils.setField(target, "productType", "Server");
        try {
            // Vulnerability-parser management means the endpoint is known only from a scan, which
            // adds the exemption; setting MANAGED afterwards removes it again.
            manage(serverId, ComputerManagement.VULNERABILITY_PARSER);
            assertThat(awaitAudit("Exemption added for endpoint " + name).getDetails())
                    .isEqualTo("Exemption \"Endpoint known only from a vulnerability scan\" was added to endpoint " + name);
            manage(serverId, ComputerManagement.MANAGED);
            assertThat(awaitAudit("Exemption removed for endpoint " + name).getDetails())
                    .isEqualTo("Exemption \"Endpoint known only from a vulnerability scan\" was removed from endpoint " + name);
        } finally {
            ReflectionTestUtils.setField(target, "productType", productType);
        }
    }

    private void manage(Long serverId, ComputerManagement management) {
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> {
            // Takes the first computer linked to the server; the test created exactly one, so
            // get(0) is that one.
            PgComputer computer = computerService.readByEndpointServer(em.find(EndpointServer.class, serverId)).get(0);
            computerService.update(computer.setComputerManagement(management));
        }));
    }

    /**
     * Waits for the audit row written after the change, checking up to 100 times with 100 ms
     * pauses (about ten seconds) before failing.
     */
    private LogEntry awaitAudit(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Matching the message and a details fragment picks the exemption audit out of other
            // log entries; each query runs in a fresh transaction so rows committed by the async
            // handler are visible.
            List<LogEntry> entries = tx.execute(t -> em.createQuery("select l from LogEntry l where l.message = :m "
                    + "and l.details like '%vulnerability scan%'", LogEntry.class).setParameter("m", message).getResultList());
            if (!entries.isEmpty()) {
                return entries.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no audit '" + message + "'");
    }
}
