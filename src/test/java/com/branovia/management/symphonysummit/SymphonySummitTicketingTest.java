/*
 * Runs `SymphonySummitService` against a `SymphonySummitStandIn` on the port of the configured
 * host URL, and reads its records after each call. The enable flag is set by reflection on the
 * shared `BranoviaProperties` before `setup()`. The finally block restores both that flag and the
 * priority changed at the end, then stops the listener. The id from `createTicket` is a numeric
 * string, while the records map is keyed by Integer, so each lookup converts it first.
 */
package com.branovia.management.symphonysummit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.symphonysummit.services.SymphonySummitService;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.symphonysummit.SymphonySummitStandIn;

/** Symphony Summit: the configuration is checked against the instance, a change record logged, followed and closed. */
@SpringBootTest
@AutoConfigureMockMvc
class SymphonySummitTicketingTest {

    @Autowired
    private SymphonySummitService summitService;
    @Autowired
    private BranoviaProperties properties;
    @Value("${symphony-summitai.hostUrl}")
    private URI summitUrl;

    @Test
    @WithMockUser(authorities = "MANAGE_SETTINGS")
    void changeRecordIsLoggedFollowedAndClosed() throws Exception {
        // The "IT" given here is the value later expected in `Support_Function`.
        SymphonySummitStandIn summit = new SymphonySummitStandIn(summitUrl.getPort(), "IT", "branovia", "branovia");
        ReflectionTestUtils.setField(properties, "symphonySummitEnabled", "true");
        try {
            summitService.setup();
            // The map supplies `requested_by`, which is expected back as the custom field
            // "Requested By" after the correlation id field.
            String id = summitService.createTicket("BranoviaActivity_31", "Install KB123 on web01", "Patch web01",
                    Collections.singletonMap("requested_by", "admin"), false, null);
            Map<String, Object> record = summit.getRecords().get(Integer.valueOf(id));
            // The department comes from the instance's settings and the category id from its master list
            assertThat(record).containsEntry("Description", "Patch web01").containsEntry("Information", "Install KB123 on web01")
                    .containsEntry("Status", "Requested").containsEntry("Support_Function", "IT").containsEntry("Change_CategoryID", "11");
            // `containsExactly` also fixes the order: the correlation id first, then the
            // requester.
            assertThat(summit.getCustomFields(Integer.parseInt(id))).extracting(f -> f.get("Name") + "=" + f.get("Value"))
                    .containsExactly("Branovia Correlation ID=BranoviaActivity_31", "Requested By=admin");

            // No status has been set yet, so the ticket reads as PENDING.
            assertThat(summitService.readStatus("BranoviaActivity_31", id).getStatus()).isEqualTo(ExternalTicketStatus.Status.PENDING);

            // An update without new text keeps the ticket's information
            summitService.updateTicket("BranoviaActivity_31", null, "Patch web01 now", null, false, false, id);
            // The third argument replaced `Description`.
            assertThat(summit.getRecords().get(Integer.valueOf(id))).containsEntry("Description", "Patch web01 now")
                    .containsEntry("Information", "Install KB123 on web01");

            // Setting the record's status to Approved is expected to map to APPROVED.
            summit.setStatus(Integer.parseInt(id), "Approved");
            assertThat(summitService.readStatus("BranoviaActivity_31", id).getStatus()).isEqualTo(ExternalTicketStatus.Status.APPROVED);

            // The close call passes null in place of a map.
            assertThat(summitService.closeTicket("BranoviaActivity_31", id, null)).isTrue();
            assertThat(summit.getRecords().get(Integer.valueOf(id))).containsEntry("Status", "Closed").containsEntry("Closure_Code", "Successful");
            // Once the record is Closed, `readStatus` reports DONE.
            assertThat(summitService.readStatus("BranoviaActivity_31", id).getStatus()).isEqualTo(ExternalTicketStatus.Status.DONE);

            // A priority the instance doesn't know fails the configuration check
            ReflectionTestUtils.setField(properties, "symphonySummitPriority", "P9");
            // A second `setup()` call checks the configuration again, so the check runs on every
            // setup, not only the first.
            assertThatThrownBy(() -> summitService.setup()).isInstanceOf(BranoviaException.class)
                    .hasMessageContaining("priority");
        } finally {
            // P3 is written back whatever value the property held before the test.
            ReflectionTestUtils.setField(properties, "symphonySummitPriority", "P3");
            ReflectionTestUtils.setField(properties, "symphonySummitEnabled", "false");
            summit.stop();
        }
    }
}
