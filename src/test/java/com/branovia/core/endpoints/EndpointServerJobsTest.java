/*
 * Runs the endpoint merge and disconnection jobs by calling evaluate() directly, as the scheduler
 * calls them. Each server is persisted in its own transaction through server(), which fills
 * defaults and then applies a per-test Consumer. Outcomes are read back in a fresh transaction
 * after the job has run. The merge test expects a discovered server to be folded into the
 * connector-bearing one with a matching host name, and the disconnection test expects only
 * installed, silent connections to drop.
 */
package com.branovia.core.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.endpoints.jobs.EndpointServerDisconnectionJob;
import com.branovia.core.endpoints.jobs.EndpointServerMergeJob;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/** The scheduled endpoint jobs, called as the scheduler calls them. */
@SpringBootTest
@AutoConfigureMockMvc
class EndpointServerJobsTest {

    @Autowired
    private EndpointServerMergeJob mergeJob;

    @Autowired
    private EndpointServerDisconnectionJob disconnectionJob;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void mergeJobMergesServersSharingAnIpAndHostNameIntoTheOneWithAConnector() {
        String p = "mrg" + UUID.randomUUID().toString().substring(0, 8);
        // A random 10.9.x.x address makes it unlikely that servers left from other runs share the
        // IP.
        String ip = "10.9." + ThreadLocalRandom.current().nextInt(256) + "." + ThreadLocalRandom.current().nextInt(256);
        // Here the host name has a domain suffix, while the connected server's is the bare prefix
        // in upper case. The test expects the two to be merged anyway.
        long discovered = server(p + "-a", s -> { s.setHostName(p + ".corp.local"); s.setIps(Collections.singletonList(ip)); });
        long connected = server(p + "-b", s -> { s.setHostName(p.toUpperCase()); s.setIps(Collections.singletonList(ip));
            // The vlink version marks this server as the one with a connector, so it survives the
            // merge.
            s.setVlinkVersion("1.0"); });
        // the same address under another host name stays apart
        long other = server(p + "-c", s -> { s.setHostName("x" + p); s.setIps(Collections.singletonList(ip)); });

        // Called directly with no arguments, as the scheduler calls it.
        mergeJob.evaluate();

        // The merged-away server should be deleted, and the kept one and the differently named one
        // should still exist.
        tx.executeWithoutResult(t -> {
            assertThat(em.find(EndpointServer.class, discovered)).isNull();
            assertThat(em.find(EndpointServer.class, connected)).isNotNull();
            assertThat(em.find(EndpointServer.class, other)).isNotNull();
        });
    }

    @Test
    void disconnectionJobMarksConnectedServersSilentPastTheSettingAsNotConnected() {
        String p = "dsc-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // 3600_000 ms is 60 × 60 × 1000, one hour before now.
        Date hourAgo = new Date(System.currentTimeMillis() - 3600_000L);
        long silent = server(p + "a", connected(p + "a", hourAgo));
        long silent2 = server(p + "b", connected(p + "b", hourAgo));
        // A last status time of now should keep this server connected.
        long recent = server(p + "c", connected(p + "c", new Date()));
        // without an installed connector a silent server is left alone
        long noConnector = server(p + "d", connected(p + "d", hourAgo).andThen(s -> s.setVlinkStatus(VLinkStatus.NOT_INSTALLED)));

        // Runs a single pass over all servers.
        disconnectionJob.evaluate();

        tx.executeWithoutResult(t -> {
            assertThat(em.find(EndpointServer.class, silent).getVlinkState()).isEqualTo(VLinkState.NOT_CONNECTED);
            assertThat(em.find(EndpointServer.class, silent2).getVlinkState()).isEqualTo(VLinkState.NOT_CONNECTED);
            assertThat(em.find(EndpointServer.class, recent).getVlinkState()).isEqualTo(VLinkState.CONNECTED);
            assertThat(em.find(EndpointServer.class, noConnector).getVlinkState()).isEqualTo(VLinkState.CONNECTED);
        });
    }

    /**
     * The core server id given here replaces the random one that server() sets, because setup runs
     * after the defaults.
     */
    private static Consumer<EndpointServer> connected(String coreId, Date lastStatus) {
        return s -> {
            s.setCoreServerId(coreId);
            s.setPowerState(EndpointServerPowerState.ON);
            s.setVlinkStatus(VLinkStatus.INSTALLED);
            s.setVlinkState(VLinkState.CONNECTED);
            s.setLastStatusCollected(lastStatus);
        };
    }

    /**
     * Defaults are set first and the setup Consumer second, so setup can override any of them
     * before the persist.
     */
    private long server(String name, Consumer<EndpointServer> setup) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name);
            // as the endpoint service gives every server it creates
            server.setCoreServerId(UUID.randomUUID() + "-CS");
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.UNKNOWN);
            setup.accept(server);
            em.persist(server);
            return server.getId();
        });
    }
}
