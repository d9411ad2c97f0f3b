package com.branovia.management.externaltickets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.management.externaltickets.repositories.ExternalTicketRepository;
import com.branovia.management.externaltickets.services.ExternalTicketService;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.jira.JiraStandIn;

/**
 * Activities get JIRA tickets; the schedule's poll applies what JIRA says, and an outside caller
 * approves a ticket through /rest-api/tickets/approval with its API key.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExternalTicketApprovalTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private ExternalTicketService ticketService;
    @Autowired
    private ExternalTicketRepository ticketRepository;
    @Autowired
    @Qualifier("CompositeTicketingProvider")
    private TicketingProvider ticketingProvider;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private BranoviaProperties properties;
    @Value("${jira.hostUrl}")
    private URI jiraUrl;

    @Test
    void pollAppliesJiraStatusesAndOutsideCallerApproves() throws Exception {
        JiraStandIn jira = new JiraStandIn(jiraUrl.getPort(), "branovia", "branovia", "OPS");
        ReflectionTestUtils.setField(properties, "jiraEnabled", "true");
        // The field is set on the unwrapped target because a reflective set on the proxy would not
        // reach the bean's own field.
        ReflectionTestUtils.setField((Object) AopTestUtils.getTargetObject(ticketingProvider), "selectedProvider", null);
        // The plain key is kept for the httpBasic calls; only its secured form is stored on the
        // user.
        String apiKey = UUID.randomUUID().toString();
        // The user is persisted in its own committed transaction so the later MockMvc requests can
        // authenticate as it.
        AppUser admin = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("itsm-" + UUID.randomUUID());
            u.setFirstName("Itsm");
            u.setLastName("Caller");
            u.setAdmin(true);
            u.setEnabled(true);
            u.setStatus(UserStatus.ACTIVE);
            u.setApiAccessAllowed(true);
            u.setApiAccessKey(secureStringService.secure(apiKey));
            em.persist(u);
            return u;
        });
        try {
            // setup() and ticket creation run outside MockMvc, so the admin is put into the
            // security context by hand.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
            ticketingProvider.setup();
            long[] activities = {activity(), activity(), activity()};
            for (long id : activities) {
                // Each ticket is created in its own transaction with a managed Activity. Checked
                // exceptions are wrapped because the lambda cannot throw them.
                tx.executeWithoutResult(t -> {
                    try {
                        ticketService.create(em.find(Activity.class, id));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
            // Creating a ticket moves the task items to PENDING_APPROVAL.
            assertThat(itemStatuses(activities[0])).containsOnly(AgentTaskItemStatus.PENDING_APPROVAL);
            assertThat(jira.getIssues()).hasSize(3);

            // The poll: approved tasks go on, rejected ones are cancelled, a pending ticket is kept
            jira.transition(ticketRepository.findByActivityId(activities[0]).getTicketId(), "Approved for Automation");
            // The first ticket was approved and the second is rejected, while the third is left
            // untouched for the REST approval later.
            jira.transition(ticketRepository.findByActivityId(activities[1]).getTicketId(), "Reject");
            ticketService.process();
            // Approved items go to UNKNOWN and rejected items go to CANCELLED. The approved
            // ticket's row is removed, while the untouched ticket stays stored.
            assertThat(itemStatuses(activities[0])).containsExactly(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.UNKNOWN);
            assertThat(itemStatuses(activities[1])).containsExactly(AgentTaskItemStatus.CANCELLED, AgentTaskItemStatus.CANCELLED);
            assertThat(ticketRepository.findByActivityId(activities[0])).isNull();
            assertThat(ticketRepository.findByActivityId(activities[2])).isNotNull();

            // Outside approval: only listed users, only tickets that are kept
            SecurityContextHolder.clearContext();
            // Enabling outside approval with no users listed still gives 403 for the admin.
            ReflectionTestUtils.setField(properties, "itsmExternalApprovalEnabled", "true");
            // correlationId names the ticket by its activity id, using the BranoviaActivity_
            // prefix.
            String body = "{\"correlationId\":\"BranoviaActivity_" + activities[2] + "\",\"status\":\"approved\"}";
            mvc.perform(post("/rest-api/tickets/approval").with(httpBasic(admin.getUsername(), apiKey))
                    .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isForbidden());
            // The user list is comma-separated with spaces, and the admin is listed second.
            ReflectionTestUtils.setField(properties, "itsmExternalApprovalUsers", "someone, " + admin.getUsername());
            // An unknown ticketId is answered with 400.
            mvc.perform(post("/rest-api/tickets/approval").with(httpBasic(admin.getUsername(), apiKey))
                    .contentType(MediaType.APPLICATION_JSON).content("{\"ticketId\":\"NOPE-1\",\"status\":\"approved\"}"))
                    .andExpect(status().isBadRequest());
            // Approval by correlationId succeeds; the items go to UNKNOWN and the ticket row is
            // removed.
            mvc.perform(post("/rest-api/tickets/approval").with(httpBasic(admin.getUsername(), apiKey))
                    .contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.status").value("approved"));
            assertThat(itemStatuses(activities[2])).containsOnly(AgentTaskItemStatus.UNKNOWN);
            assertThat(ticketRepository.findByActivityId(activities[2])).isNull();
        } finally {
            SecurityContextHolder.clearContext();
            ReflectionTestUtils.setField(properties, "itsmExternalApprovalEnabled", "false");
            ReflectionTestUtils.setField(properties, "itsmExternalApprovalUsers", null);
            ReflectionTestUtils.setField(properties, "jiraEnabled", "false");
            ReflectionTestUtils.setField((Object) AopTestUtils.getTargetObject(ticketingProvider), "selectedProvider", null);
            jira.stop();
        }
    }

    /** An activity removing an agent from two servers' items, waiting for its ticket. */
    private long activity() {
        // One transaction persists the activity, a REMOVE task in status NONE, and two QUEUED
        // items; it returns the activity's id read inside the transaction.
        return tx.execute(t -> {
            Activity activity = new Activity();
            activity.setCreateDate(new Date());
            em.persist(activity);
            AgentTask task = new AgentTask();
            task.setActivity(activity);
            task.setAction(AgentTaskAction.REMOVE);
            task.setStatus(AgentTaskStatus.NONE);
            task.setCreateDate(new Date());
            em.persist(task);
            for (int i = 0; i < 2; i++) {
                AgentTaskItem item = new AgentTaskItem();
                item.setTask(task);
                item.setStatus(AgentTaskItemStatus.QUEUED);
                item.setCreateDate(new Date());
                em.persist(item);
            }
            return activity.getId();
        });
    }

    private List<AgentTaskItemStatus> itemStatuses(long activityId) {
        // Items are ordered by id so the containsExactly checks compare statuses in a fixed order.
        return tx.execute(t -> em.createQuery("SELECT i.status FROM AgentTaskItem i WHERE i.task.activity.id = :id ORDER BY i.id",
                AgentTaskItemStatus.class).setParameter("id", activityId).getResultList().stream().collect(Collectors.toList()));
    }
}
