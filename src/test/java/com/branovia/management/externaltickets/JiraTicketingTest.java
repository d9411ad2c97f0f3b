/*
 * Drives the composite ticketing provider through a whole ticket life against a local JIRA server
 * that JiraStandIn runs on the port of jira.hostUrl. The test turns JIRA on and switches the
 * project by writing BranoviaProperties fields through reflection. Because the provider keeps its
 * chosen backend in selectedProvider, that field is cleared on the unwrapped bean so the next call
 * chooses again. Each provider call is then checked against the issue map JiraStandIn holds. The
 * finally block puts both properties and the selection back, so later tests in the same Spring
 * context see the provider as it was before.
 */
package com.branovia.management.externaltickets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.jira.JiraStandIn;

/** The composite ticketing provider opens, follows, updates and closes a ticket in JIRA, the enabled system. */
@SpringBootTest
@AutoConfigureMockMvc
class JiraTicketingTest {

    /**
     * The qualifier picks the composite bean. AopTestUtils later unwraps its proxy so that the
     * private selectedProvider field can be reached by reflection.
     */
    @Autowired
    @Qualifier("CompositeTicketingProvider")
    private TicketingProvider ticketingProvider;
    @Autowired
    private BranoviaProperties properties;
    /**
     * Only the port of this URL is used: JiraStandIn listens there, so the provider's configured
     * host reaches the local server.
     */
    @Value("${jira.hostUrl}")
    private URI jiraUrl;

    @Test
    @WithMockUser(authorities = "MANAGE_SETTINGS")
    void ticketFollowsTheJiraWorkflow() throws Exception {
        // The project key OPS matches the jiraProject value that the finally block restores.
        JiraStandIn jira = new JiraStandIn(jiraUrl.getPort(), "branovia", "branovia", "OPS");
        // The property is held as the string "true". It is set before the selection is cleared, so
        // the next choice sees JIRA enabled.
        ReflectionTestUtils.setField(properties, "jiraEnabled", "true");
        // The provider is chosen once, on first use; choose again now that JIRA is the enabled one
        ReflectionTestUtils.setField((Object) AopTestUtils.getTargetObject(ticketingProvider), "selectedProvider", null);
        try {
            // setup runs after the property change and before any ticket call. readName then
            // confirms that JIRA is the backend now in use.
            ticketingProvider.setup();
            assertThat(ticketingProvider.readName()).isEqualTo("JIRA");

            // The arguments are the activity id, the description text, the summary and a map of
            // extra lines. The returned value is the JIRA issue key, which indexes the server's
            // issue map.
            String key = ticketingProvider.createTicket("BranoviaActivity_7", "Install KB123 on web01",
                    "Patch web01", Collections.singletonMap("window", "Sunday"), false, null);
            ObjectNode fields = (ObjectNode) jira.getIssues().get(key).get("fields");
            assertThat(fields.get("summary").asText()).isEqualTo("Patch web01");
            // The description is the given text followed by one "key: value" line per map entry:
            // "Install KB123 on web01" plus the entry window=Sunday gives the string checked here.
            assertThat(fields.get("description").asText()).isEqualTo("Install KB123 on web01\nwindow: Sunday\n");
            // The custom field carries the activity id wrapped in angle brackets.
            assertThat(fields.get("customfield_10100").asText()).isEqualTo("<BranoviaActivity_7>");
            // A newly created issue reads back as PENDING.
            assertThat(ticketingProvider.readStatus("BranoviaActivity_7", key).getStatus()).isEqualTo(ExternalTicketStatus.Status.PENDING);

            // Moving the issue inside JIRA is what changes the status. The provider then reports
            // APPROVED, and its displayable id is the issue key itself.
            jira.transition(key, "Approved for Automation");
            ExternalTicketStatus approved = ticketingProvider.readStatus("BranoviaActivity_7", key);
            assertThat(approved.getStatus()).isEqualTo(ExternalTicketStatus.Status.APPROVED);
            assertThat(approved.getDisplayableId()).isEqualTo(key);

            // An update appends to the description instead of replacing it: "Installed" is added
            // after a blank line, below the original text and map lines.
            ticketingProvider.updateTicket("BranoviaActivity_7", "Installed", "Patch web01", null, false, false, key);
            assertThat(jira.getIssues().get(key).get("fields").get("description").asText())
                    .isEqualTo("Install KB123 on web01\nwindow: Sunday\n\nInstalled");

            // A successful close returns true, and the status then reads DONE.
            assertThat(ticketingProvider.closeTicket("BranoviaActivity_7", key, null)).isTrue();
            assertThat(ticketingProvider.readStatus("BranoviaActivity_7", key).getStatus()).isEqualTo(ExternalTicketStatus.Status.DONE);

            // A ticket JIRA doesn't hold is reported as not found, and closing it fails
            assertThat(ticketingProvider.readStatus("BranoviaActivity_8", null).getStatus()).isEqualTo(ExternalTicketStatus.Status.NOT_FOUND);
            // With no key and no matching issue, closing returns false instead of throwing.
            assertThat(ticketingProvider.closeTicket("BranoviaActivity_8", null, null)).isFalse();

            // A project JIRA doesn't have is refused before anything is sent
            ReflectionTestUtils.setField(properties, "jiraProject", "NOPE");
            // setup is called again so the changed project is picked up. The project check then
            // fails before any issue is sent.
            ticketingProvider.setup();
            assertThatThrownBy(() -> ticketingProvider.createTicket("BranoviaActivity_9", "x", "y", null, false, null))
                    .isInstanceOf(BranoviaException.class).hasMessage("Could not find NOPE on JIRA server");
            // One issue, the one created earlier, proves the refused create left nothing on the
            // server.
            assertThat(jira.getIssues()).hasSize(1);
        } finally {
            // The project is restored first, then JIRA is disabled, then the selection is cleared,
            // so the next use chooses from the original settings.
            ReflectionTestUtils.setField(properties, "jiraProject", "OPS");
            ReflectionTestUtils.setField(properties, "jiraEnabled", "false");
            ReflectionTestUtils.setField((Object) AopTestUtils.getTargetObject(ticketingProvider), "selectedProvider", null);
            // The server is stopped last, after the provider can no longer be pointed at it.
            jira.stop();
        }
    }
}
