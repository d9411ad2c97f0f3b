/*
 * Registers two connectors with different guids but the same host name. Each reports one agent
 * package named after the host, first RUNNING and then STOPPED. After each registration the test
 * checks that the stored EndpointVagent status follows the latest report. connectorStatus builds a
 * first status whose agent list and package store name the same package. register runs register2
 * and then confirmRegistration2 with the returned token and core id. toolState reads the stored
 * state by agent name in a transaction of its own.
 */
package com.branovia.es.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.install.Installer;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A connector that registers again to the endpoint of its host (a new connector identity on the same machine) has the
 * agent states of its status applied, as the first registration had.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ConnectorRegistersAgainTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /** The first status of a connector on the host whose one agent, "tool-" + host, is in the given state. */
    private static VlinkProtocol.Status connectorStatus(String guid, String host, VlinkProtocol.AgentStatus.State state) {
        // The same package meta is used for the agent and for the package store, so the reported
        // agent is one the store lists. For host "again-1234abcd" the unique name is
        // "tool-again-1234abcd-1.0".
        Packaging.PackageMeta tool = Packaging.PackageMeta.newBuilder().setId(Packaging.PackageId.newBuilder()
                .setUniqueName("tool-" + host + "-1.0").setPayloadName("tool-" + host).setPayloadVersion("1.0")).build();
        // Sequence number 1 marks a first status. Current and expected state are equal, so the
        // reported state is a settled one.
        return VlinkProtocol.Status.newBuilder().setSeqNumber(1)
                .setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
                        .setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0")
                        .setHostDns(host).setOsver("Debian Linux 12").setOsArch("x86_64")))
                .setAgentsStatus(VlinkProtocol.AgentsStatus.newBuilder().addAgentStatus(VlinkProtocol.AgentStatus.newBuilder()
                        .setVagentData(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(tool)).setCurrentState(state).setExpectedState(state)))
                .setPackageManagerStatus(VlinkProtocol.PackageManagerStatus.newBuilder().setPackageStore(VlinkProtocol.PackageStore.newBuilder()
                        .setPackageCollection(Packaging.PackageCollection.newBuilder().addPackages(Packaging.PackageEntry.newBuilder().setPackageMeta(tool)))))
                .build();
    }

    /** Registers the connector of the status and confirms it. */
    private void register(VlinkProtocol.Status status) throws Exception {
        // The guid is read from the status itself, so callers pass only the status.
        String guid = status.getInstallStatus().getCurrentVlink().getVlinkGuid();
        JsonNode registration = new ObjectMapper().readTree(mvc.perform(post("/vlink/" + guid + "/register2").content(status.toByteArray()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", registration.get("accessToken").asText())
                .content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
    }

    private EndpointVagentStatus toolState(String host) {
        // getSingleResult throws unless exactly one row matches. The second registration must
        // therefore leave a single record for the agent rather than add another.
        return tx.execute(t -> em.createQuery("select v.status from EndpointVagent v where v.agent.name = :tool", EndpointVagentStatus.class)
                .setParameter("tool", "tool-" + host).getSingleResult());
    }

    @Test
    void theAgentStatesOfASecondRegistrationAreApplied() throws Exception {
        // The random host keeps the agent name unique across runs, which the single-result query
        // relies on.
        String host = "again-" + UUID.randomUUID().toString().substring(0, 8);
        // Each registration uses a fresh guid, so the server sees a new connector identity on the
        // same host.
        register(connectorStatus(UUID.randomUUID().toString(), host, VlinkProtocol.AgentStatus.State.RUNNING));
        assertThat(toolState(host)).isEqualTo(EndpointVagentStatus.RUNNING);

        // the same machine's connector, installed anew, registers with the agent stopped
        register(connectorStatus(UUID.randomUUID().toString(), host, VlinkProtocol.AgentStatus.State.STOPPED));
        assertThat(toolState(host)).isEqualTo(EndpointVagentStatus.STOPPED);
    }
}
