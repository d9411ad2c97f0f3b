/*
 * Runs `ServiceNowService` against a `ServiceNowStandIn` listening on the port of the configured
 * `serviceNow.hostUrl`, and inspects the records it holds after each call. The enable flag on the
 * shared `BranoviaProperties` bean is set by reflection before `setup()`. The finally block resets
 * it and stops the listener, since the bean lives on in the cached Spring context. Order matters:
 * the sys_id returned by `createTicket` is used for every status, update and close call that
 * follows.
 */
package com.branovia.management.servicenow;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.services.NameIp;
import com.branovia.management.servicenow.services.ServiceNowService;
import com.branovia.properties.BranoviaProperties;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.servicenow.ServiceNowStandIn;

/** ServiceNow: a change request is imported, its approval read back, and computers mapped to CMDB items. */
@SpringBootTest
@AutoConfigureMockMvc
class ServiceNowTicketingTest {

    @Autowired
    private ServiceNowService serviceNowService;
    @Autowired
    private BranoviaProperties properties;
    /**
     * Only the port of this URL is used, so the listener sits where the service is configured to
     * call.
     */
    @Value("${serviceNow.hostUrl}")
    private URI serviceNowUrl;

    @Test
    @WithMockUser(authorities = "MANAGE_SETTINGS")
    void changeRequestIsImportedAndItsApprovalFollowed() throws Exception {
        ServiceNowStandIn snow = new ServiceNowStandIn(serviceNowUrl.getPort(), "branovia", "branovia",
                "change_request", "u_branovia_import", "cmdb_ci", "correlation_id");
        ReflectionTestUtils.setField(properties, "serviceNowEnabled", "true");
        try {
            // `setup()` runs after the flag is set, so the service starts as enabled.
            serviceNowService.setup();
            // The first argument is expected as `correlation_id` and the third as
            // `short_description`. The returned sys_id keys the record in the `change_request`
            // table.
            String sysId = serviceNowService.createTicket("BranoviaActivity_21", "Install KB123 on web01", "Patch web01",
                    null, false, null);
            Map<String, Object> change = snow.getRecords("change_request").get(sysId);
            assertThat(change).containsEntry("correlation_id", "BranoviaActivity_21")
                    .containsEntry("short_description", "Patch web01").containsEntry("risk", "2");

            // A fresh change is PENDING, and its displayable id is the record's `number` field.
            ExternalTicketStatus pending = serviceNowService.readStatus("BranoviaActivity_21", sysId);
            assertThat(pending.getStatus()).isEqualTo(ExternalTicketStatus.Status.PENDING);
            assertThat(pending.getDisplayableId()).isEqualTo(change.get("number"));
            snow.setField("change_request", sysId, "approval", "rejected");
            assertThat(serviceNowService.readStatus("BranoviaActivity_21", sysId).getStatus()).isEqualTo(ExternalTicketStatus.Status.REJECTED);
            // A correlation id that has no record, passed with no sys_id, is expected to give
            // NOT_FOUND.
            assertThat(serviceNowService.readStatus("BranoviaActivity_22", null).getStatus()).isEqualTo(ExternalTicketStatus.Status.NOT_FOUND);

            // An update adds the new text after the old; closing sets the state to closed (3)
            assertThat(serviceNowService.updateTicket("BranoviaActivity_21", "Installed", null, null, false, false, sysId)).isEqualTo(sysId);
            // An empty map is passed here, where the Summit test passes null.
            assertThat(serviceNowService.closeTicket("BranoviaActivity_21", sysId, new HashMap<>())).isTrue();
            assertThat(snow.getRecords("change_request").get(sysId))
                    .containsEntry("description", "Install KB123 on web01\nInstalled").containsEntry("state", "3");

            // Computers are matched to configuration items by name, case aside; unknown names give nothing
            String web01 = snow.addConfigurationItem("WEB01", "10.0.0.1");
            snow.addConfigurationItem("web02", "10.0.0.2");
            snow.addConfigurationItem("db01", "10.0.0.3");
            // With the case-insensitive predicate, web01 matches the WEB01 item and mail01 matches
            // nothing. The result is therefore exactly that one item's sys_id, with nothing joined
            // to it.
            String sysIds = serviceNowService.getItsmCiMapper().mapNamesToSysId(
                    new HashSet<>(Arrays.asList(new NameIp("web01", Collections.singletonList("10.0.0.1")),
                            new NameIp("mail01", Collections.singletonList("10.0.0.9")))),
                    (ci, computer) -> ci.getName().equalsIgnoreCase(computer.getName()));
            assertThat(sysIds).isEqualTo(web01);
        } finally {
            // Runs even when an assertion fails, so later tests see the integration disabled and
            // the port free.
            ReflectionTestUtils.setField(properties, "serviceNowEnabled", "false");
            snow.stop();
        }
    }
}
