/*
 * Tests the scheduler endpoints end to end with MockMvc. A CMD task is created over HTTP first,
 * then schedulers referring to it are posted with a daily UTC schedule entry and read back. The
 * first test checks the computed next run, the rejection of an unknown task, and disabling,
 * enabling and deleting. The second persists a user and two smart groups in one transaction. It
 * then checks that this user gets 403 on a scheduler bound to the group they are not scoped to,
 * but may disable and delete the one bound to their own group. Smart group ids are put into a body
 * by replacing the "smartGroupIds":[] text.
 */
package com.branovia.automation.tasks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** /experimental/task-scheduler creates schedulers with their next run computed, lists, disables, enables and deletes them. */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskSchedulerControllerTest {

    /**
     * One hour in milliseconds, 3,600,000. dayOffsetStart and nextSlotStart are both in
     * milliseconds.
     */
    private static final long HOUR = 3600_000L;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    /**
     * A daily scheduler that repeats once in UTC, starting hourOfDay hours after midnight. For
     * example, 3 gives a dayOffsetStart of 10,800,000. The second test rewrites the exact
     * "smartGroupIds":[] text with String.replace, so its spacing must not change.
     */
    private String scheduler(String name, long taskId, long hourOfDay) {
        return "{\"name\":\"" + name + "\",\"enabled\":true,\"taskId\":" + taskId + ",\"smartGroupIds\":[],"
                + "\"scheduleEntry\":{\"type\":\"TASK_SCHEDULER\",\"repeatType\":\"daily\",\"repeatCount\":1,"
                + "\"dayOffsetStart\":" + hourOfDay * HOUR + ",\"timezone\":\"UTC\"}}";
    }

    /**
     * Response body of a finished MockMvc call as a string.
     */
    private String body(org.springframework.test.web.servlet.ResultActions r) throws Exception {
        return r.andReturn().getResponse().getContentAsString();
    }

    @Test
    void schedulersAreCreatedWithTheirNextRunListedToggledAndDeleted() throws Exception {
        RequestPostProcessor user = admin();
        String name = "sched-" + System.nanoTime();
        // A CMD task with an execution command and no script is enough for a scheduler to refer
        // to.
        Number taskId = JsonPath.read(body(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"executionCommand\":\"uptime\",\"type\":\"CMD\",\"parameters\":[],\"exitCodes\":[]}"))
                .andExpect(status().isCreated())), "$.id");

        // Scheduler -a runs at 03:00 UTC and -b at 15:00 UTC.
        String a = body(mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-a", taskId.longValue(), 3)))
                .andExpect(status().isCreated()));
        mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-b", taskId.longValue(), 15)))
                .andExpect(status().isCreated());
        long next = ((Number) JsonPath.read(a, "$.scheduleEntry.nextSlotStart")).longValue();
        // The next run must fall within the coming 24 hours.
        assertThat(next).isGreaterThan(System.currentTimeMillis()).isLessThanOrEqualTo(System.currentTimeMillis() + 24 * HOUR);
        // Epoch milliseconds count whole UTC days of 86,400,000 ms, so a remainder of 3 h means
        // the slot starts at 03:00 UTC. For example, k × 86,400,000 + 10,800,000.
        assertThat(next % (24 * HOUR)).isEqualTo(3 * HOUR);
        long id = ((Number) JsonPath.read(a, "$.id")).longValue();

        // Task id -1 refers to no task, so the scheduler is refused.
        mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-c", -1, 3)))
                .andExpect(status().is4xxClientError());

        // After -a is disabled, the listing must show -a disabled while -b stays enabled, and -a's
        // nested task carries the created task's id.
        mvc.perform(patch("/experimental/task-scheduler/disable/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/task-scheduler").with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')].enabled").value(false))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-b')].enabled").value(true))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')].task.id").value(taskId.intValue()));
        mvc.perform(patch("/experimental/task-scheduler/enable/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        // Enabling the same id turns it back on.
        mvc.perform(get("/experimental/task-scheduler/" + id).with(user)).andExpect(jsonPath("$.enabled").value(true));

        mvc.perform(delete("/experimental/task-scheduler/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        // Once deleted, -a no longer appears in the listing.
        mvc.perform(get("/experimental/task-scheduler").with(user))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')]").isEmpty());
    }

    @Test
    void aUserScopedToOtherSmartGroupsCantDeleteUpdateToggleOrStartAScheduler() throws Exception {
        RequestPostProcessor admin = admin();
        String name = "scoped-" + System.nanoTime();
        // Persists an enabled user and two GLOBAL saved filters in one transaction; only "mine"
        // has the user added as a scoped user. Ids are read after persist inside the transaction
        // and returned with the user entity for the requests below.
        Object[] made = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername(name);
            u.setFirstName("Test");
            u.setLastName("Scoped");
            u.setEnabled(true);
            em.persist(u);
            SavedFilter mine = new SavedFilter().setName(name + "-mine").setFilter("{\"name\":\"none-" + name + "\"}")
                    .setType(SavedFilterType.GLOBAL).setCreator(u).addScopedUser(u);
            SavedFilter other = new SavedFilter().setName(name + "-other").setFilter("{\"name\":\"none-" + name + "\"}")
                    .setType(SavedFilterType.GLOBAL).setCreator(u);
            em.persist(mine);
            em.persist(other);
            return new Object[] {u, mine.getId(), other.getId()};
        });
        AppUser scopedUser = (AppUser) made[0];
        // Signs in as the new user directly, with no credentials and no authorities, rather than
        // through the admin helper.
        RequestPostProcessor scoped = authentication(new UsernamePasswordAuthenticationToken(scopedUser, null, List.of()));
        Number taskId = JsonPath.read(body(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(admin)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"executionCommand\":\"uptime\",\"type\":\"CMD\",\"parameters\":[],\"exitCodes\":[]}"))
                .andExpect(status().isCreated())), "$.id");
        // The administrator creates both schedulers. "other" is bound to the filter the user is
        // not scoped to, and "mine" to the one they are.
        String other = scheduler(name + "-other", taskId.longValue(), 3).replace("\"smartGroupIds\":[]", "\"smartGroupIds\":[" + made[2] + "]");
        String mine = scheduler(name + "-mine", taskId.longValue(), 3).replace("\"smartGroupIds\":[]", "\"smartGroupIds\":[" + made[1] + "]");
        long otherId = ((Number) JsonPath.read(body(mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(admin)
                .contentType(MediaType.APPLICATION_JSON).content(other)).andExpect(status().isCreated())), "$.id")).longValue();
        long mineId = ((Number) JsonPath.read(body(mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(admin)
                .contentType(MediaType.APPLICATION_JSON).content(mine)).andExpect(status().isCreated())), "$.id")).longValue();

        // Renaming via the -other" suffix keeps the rest of the body identical, so the 403 comes
        // from the scope check on the id.
        mvc.perform(put("/experimental/task-scheduler/" + otherId).with(csrf()).with(scoped)
                .contentType(MediaType.APPLICATION_JSON).content(other.replace("-other\"", "-renamed\"")))
                .andExpect(status().isForbidden());
        mvc.perform(patch("/experimental/task-scheduler/disable/" + otherId).with(csrf()).with(scoped)).andExpect(status().isForbidden());
        mvc.perform(post("/experimental/task-scheduler/start/" + otherId).with(csrf()).with(scoped)).andExpect(status().isForbidden());
        mvc.perform(delete("/experimental/task-scheduler/" + otherId).with(csrf()).with(scoped)).andExpect(status().isForbidden());
        // Read back as administrator: the name is unchanged and the scheduler is still enabled, so
        // none of the refused calls took effect.
        mvc.perform(get("/experimental/task-scheduler/" + otherId).with(admin))
                .andExpect(jsonPath("$.name").value(name + "-other")).andExpect(jsonPath("$.enabled").value(true));

        // the scheduler on the user's own smart group is still theirs to change and delete
        mvc.perform(patch("/experimental/task-scheduler/disable/" + mineId).with(csrf()).with(scoped)).andExpect(status().isOk());
        // Deleting the scheduler in the user's own group succeeds.
        mvc.perform(delete("/experimental/task-scheduler/" + mineId).with(csrf()).with(scoped)).andExpect(status().isOk());
        // The administrator removes the scheduler the scoped user could not delete.
        mvc.perform(delete("/experimental/task-scheduler/" + otherId).with(csrf()).with(admin)).andExpect(status().isOk());
    }
}
