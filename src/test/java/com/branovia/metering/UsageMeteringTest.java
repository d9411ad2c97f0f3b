package com.branovia.metering;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.adminmsg.entities.AdminMessageType;
import com.branovia.adminmsg.services.AdminMessagesService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.metering.enforcement.UsageMeteringEnforcementService;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.aws.AwsStandIn;

/**
 * UsageMeteringAndReportingJob counts the connected servers per number of agents and reports them to
 * the AWS metering stand-in by bucket; a failed report puts enforcement's notice up.
 */
@SpringBootTest
@AutoConfigureMockMvc
class UsageMeteringTest {

    @Autowired
    private UsageMeteringAndReportingJob job;
    @Autowired
    private UsageMeteringEnforcementService enforcementService;
    @Autowired
    private AdminMessagesService adminMessagesService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Value("${metering.reporting.aws.endpoint}")
    private URI endpoint;

    private void server(String name, String... agents) {
        tx.executeWithoutResult(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            server.setVlinkState(VLinkState.CONNECTED);
            server.setVlinkStatus(VLinkStatus.INSTALLED);
            em.persist(server);
            for (String agent : agents) {
                EndpointVagent installation = new EndpointVagent();
                installation.setEndpointServer(server);
                installation.setAgent(new Agent(agent, "1.0"));
                installation.setStatus(EndpointVagentStatus.RUNNING);
                em.persist(installation);
            }
        });
    }

    /** The quantities of the last report (the last eight records), by bucket. */
    private static Map<String, Integer> lastReport(AwsStandIn aws) {
        List<Map<String, String>> records = aws.getMeteringRecords();
        return records.subList(records.size() - 8, records.size()).stream()
                .collect(Collectors.toMap(r -> r.get("UsageDimension"), r -> Integer.parseInt(r.get("UsageQuantity"))));
    }

    @Test
    void serversAreCountedPerAgentBucketAndAFailedReportIsEnforced() throws Exception {
        AwsStandIn aws = new AwsStandIn(endpoint.getPort(), "branovia-pc");
        try {
            job.runMetering();
            Map<String, Integer> before = lastReport(aws);
            String s = UUID.randomUUID().toString().substring(0, 8);
            server("one-" + s, "vlink", "patch");
            server("three-" + s, "vlink", "patch", "scan", "inventory");
            server("vlink-only-" + s, "vlink");

            job.runMetering();
            Map<String, Integer> after = lastReport(aws);
            assertThat(after).hasSize(8).containsKeys("1agent", "2agents", "8agents_or_more");
            assertThat(after.get("1agent") - before.get("1agent")).isEqualTo(1);
            assertThat(after.get("3agents") - before.get("3agents")).isEqualTo(1);
            assertThat(after.get("2agents")).isEqualTo(before.get("2agents"));
            assertThat(aws.getMeteringRecords()).allMatch(r -> "branovia-pc".equals(r.get("ProductCode")));
            assertThat(adminMessagesService.getCurrentMessage()).isNull();
        } finally {
            aws.stop();
        }

        // The stand-in is down: the report fails as a customer setup problem and enforcement says so
        job.runMetering();
        assertThat(adminMessagesService.getCurrentMessage().getType()).isEqualTo(AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE);
        enforcementService.reportOk(System.currentTimeMillis());
        assertThat(adminMessagesService.getCurrentMessage()).isNull();
    }
}
