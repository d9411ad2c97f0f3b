package com.branovia.automation.tasks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.jayway.jsonpath.JsonPath;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** /experimental/task-scheduler creates schedulers with their next run computed, lists, disables, enables and deletes them. */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskSchedulerControllerTest {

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

    private String scheduler(String name, long taskId, long hourOfDay) {
        return "{\"name\":\"" + name + "\",\"enabled\":true,\"taskId\":" + taskId + ",\"smartGroupIds\":[],"
                + "\"scheduleEntry\":{\"type\":\"TASK_SCHEDULER\",\"repeatType\":\"daily\",\"repeatCount\":1,"
                + "\"dayOffsetStart\":" + hourOfDay * HOUR + ",\"timezone\":\"UTC\"}}";
    }

    private String body(org.springframework.test.web.servlet.ResultActions r) throws Exception {
        return r.andReturn().getResponse().getContentAsString();
    }

    @Test
    void schedulersAreCreatedWithTheirNextRunListedToggledAndDeleted() throws Exception {
        RequestPostProcessor user = admin();
        String name = "sched-" + System.nanoTime();
        Number taskId = JsonPath.read(body(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"executionCommand\":\"uptime\",\"type\":\"CMD\",\"parameters\":[],\"exitCodes\":[]}"))
                .andExpect(status().isCreated())), "$.id");

        String a = body(mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-a", taskId.longValue(), 3)))
                .andExpect(status().isCreated()));
        mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-b", taskId.longValue(), 15)))
                .andExpect(status().isCreated());
        long next = ((Number) JsonPath.read(a, "$.scheduleEntry.nextSlotStart")).longValue();
        assertThat(next).isGreaterThan(System.currentTimeMillis()).isLessThanOrEqualTo(System.currentTimeMillis() + 24 * HOUR);
        assertThat(next % (24 * HOUR)).isEqualTo(3 * HOUR);
        long id = ((Number) JsonPath.read(a, "$.id")).longValue();

        mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user)
                .contentType(MediaType.APPLICATION_JSON).content(scheduler(name + "-c", -1, 3)))
                .andExpect(status().is4xxClientError());

        mvc.perform(patch("/experimental/task-scheduler/disable/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/task-scheduler").with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')].enabled").value(false))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-b')].enabled").value(true))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')].task.id").value(taskId.intValue()));
        mvc.perform(patch("/experimental/task-scheduler/enable/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/task-scheduler/" + id).with(user)).andExpect(jsonPath("$.enabled").value(true));

        mvc.perform(delete("/experimental/task-scheduler/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/task-scheduler").with(user))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-a')]").isEmpty());
    }
}
