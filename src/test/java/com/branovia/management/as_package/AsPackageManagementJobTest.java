/*
 * Runs the as-package management job directly on rows written by the test and reads its tracking
 * rows from AsPackageManagementInfo with JPQL. One test creates a server with two packaged
 * installations and one running one, runs the job, then moves one packaged installation to running
 * and runs it again. It checks that the tracked set follows these changes. The other test
 * backdates a tracking row's discovery time by an hour between two runs and expects the second run
 * to set numFixAttempts to 1.
 */
package com.branovia.management.as_package;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.as_package.management.services.AsPackageManagementJob;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The as-package job tracks the installations left in package state and drops those that leave it; its clean-up pass
 * takes over the only packaged installation of an agent's group on a connector that allows it.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AsPackageManagementJobTest {

    @Autowired
    private AsPackageManagementJob job;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void tracksPackagedInstallationsAndDropsThoseThatLeaveTheState() {
        String tool = "packaged-" + UUID.randomUUID();
        // The three installations share one server and one name prefix, so tracked() finds exactly
        // these among any other rows in the database.
        long[] ids = tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(tool);
            server.setHostName(tool);
            server.setIps(Collections.singletonList("10.7.2.1"));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return new long[] {vagent(server, tool + "-a", EndpointVagentStatus.AS_PACKAGE),
                    vagent(server, tool + "-b", EndpointVagentStatus.AS_PACKAGE),
                    vagent(server, tool + "-c", EndpointVagentStatus.RUNNING)};
        });

        // Only the two AS_PACKAGE installations get tracking rows; the running one gets none.
        job.manage();
        assertThat(tracked(tool)).containsExactlyInAnyOrder(ids[0], ids[1]);

        // Moving the first installation out of package state must remove its row on the next run
        // and keep the other.
        tx.executeWithoutResult(t -> em.find(EndpointVagent.class, ids[0]).setStatus(EndpointVagentStatus.RUNNING));
        job.manage();
        assertThat(tracked(tool)).containsExactly(ids[1]);
    }

    @Test
    void cleanUpTakesOverTheOnlyPackagedInstallationOfItsGroup() {
        String tool = "taken-over-" + UUID.randomUUID();
        long id = tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(tool);
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            // Unlike the first test's server, this one has a connector version and a current
            // last-status time.
            server.setVlinkVersion("3.8.0");
            server.setLastStatusCollected(new Date());
            em.persist(server);
            return vagent(server, tool, EndpointVagentStatus.AS_PACKAGE);
        });
        // The first run creates the tracking row that the update below backdates.
        job.manage();
        // the connector reported the installation well after it was first seen
        tx.executeWithoutResult(t -> em.createQuery("update AsPackageManagementInfo i set i.discoveryTime = :then where i.vagent.id = :id")
                .setParameter("then", new Date(System.currentTimeMillis() - 3600_000)).setParameter("id", id).executeUpdate());

        // With the row's discovery time an hour in the past, the second run must record exactly
        // one attempt in numFixAttempts.
        job.manage();
        int attempts = tx.execute(t -> em.createQuery("select i.numFixAttempts from AsPackageManagementInfo i where i.vagent.id = :id", Integer.class)
                .setParameter("id", id).getSingleResult());
        assertThat(attempts).isEqualTo(1);
    }

    /**
     * Matches agent names by the test's random prefix, so rows from other tests or runs are left
     * out.
     */
    private List<Long> tracked(String tool) {
        return tx.execute(t -> em.createQuery("select i.vagent.id from AsPackageManagementInfo i where i.vagent.agent.name like :tool", Long.class)
                .setParameter("tool", tool + "%").getResultList());
    }

    /**
     * Called only inside the transaction callbacks above, because persist needs an active
     * transaction; the returned id is read right after persist.
     */
    private long vagent(EndpointServer server, String name, EndpointVagentStatus status) {
        EndpointVagent vagent = new EndpointVagent();
        vagent.setEndpointServer(server);
        vagent.setAgent(new Agent(name, "1.0"));
        vagent.setStatus(status);
        em.persist(vagent);
        return vagent.getId();
    }
}
