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
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/** The as-package job tracks the installations left in package state and drops those that leave it. */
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

        job.manage();
        assertThat(tracked(tool)).containsExactlyInAnyOrder(ids[0], ids[1]);

        tx.executeWithoutResult(t -> em.find(EndpointVagent.class, ids[0]).setStatus(EndpointVagentStatus.RUNNING));
        job.manage();
        assertThat(tracked(tool)).containsExactly(ids[1]);
    }

    private List<Long> tracked(String tool) {
        return tx.execute(t -> em.createQuery("select i.vagent.id from AsPackageManagementInfo i where i.vagent.agent.name like :tool", Long.class)
                .setParameter("tool", tool + "%").getResultList());
    }

    private long vagent(EndpointServer server, String name, EndpointVagentStatus status) {
        EndpointVagent vagent = new EndpointVagent();
        vagent.setEndpointServer(server);
        vagent.setAgent(new Agent(name, "1.0"));
        vagent.setStatus(status);
        em.persist(vagent);
        return vagent.getId();
    }
}
