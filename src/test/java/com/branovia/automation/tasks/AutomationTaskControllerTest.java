/*
 * Exercises the task endpoints through MockMvc with the real application context. Each test first
 * creates a script over HTTP, then posts tasks that refer to it by scriptId and checks the
 * responses. JSON bodies are assembled by hand, and the id helper pulls "$.id" out of a response
 * so later calls can address what was just created. All requests run as an administrator obtained
 * at the start of each test. Names carry a nanoTime suffix so lookups by name only match this
 * run's rows.
 */
package com.branovia.automation.tasks;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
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

/**
 * /experimental/automation-tasks creates, lists, reads, updates and deletes tasks, and refuses a task without a name,
 * and one whose parameter values don't fit the types of its script's parameters or lack a required one.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskControllerTest {

    @Autowired
    private MockMvc mvc;

    /**
     * The transaction template and entity manager are used only to obtain the signed-in
     * administrator.
     */
    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    /**
     * Request processor for an administrator, built by the shared helper from a transaction
     * template and the entity manager, and fetched once per test.
     */
    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    /**
     * JsonPath yields an Integer or a Long depending on magnitude, hence the cast through Number.
     */
    private long id(String json) {
        return ((Number) JsonPath.read(json, "$.id")).longValue();
    }

    /**
     * A minimal task body with a 60 s time-out and empty parameter and exit code lists, which fits
     * a script that declares no parameters. The name is not escaped, and an empty name is used
     * below to trigger rejection.
     */
    private String task(String name, long scriptId) {
        return "{\"name\":\"" + name + "\",\"scriptId\":" + scriptId + ",\"timeOutSec\":60,\"parameters\":[],\"exitCodes\":[]}";
    }

    @Test
    void tasksAreCreatedListedReadUpdatedAndDeleted() throws Exception {
        RequestPostProcessor user = admin();
        String name = "task-" + System.nanoTime();
        // The script declares no parameters, so tasks with an empty parameter list are valid
        // against it.
        long scriptId = id(mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "-script\",\"type\":\"SH\",\"os\":[\"Linux\"],\"inlineScript\":\"echo hi\","
                                + "\"active\":true,\"exitCodes\":[],\"parameters\":[]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());

        // The response must echo the scriptId the task was created with.
        long a = id(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(task(name + "-a", scriptId)))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.scriptId").value(scriptId))
                .andReturn().getResponse().getContentAsString());
        long b = id(mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(task(name + "-b", scriptId)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());

        // Same body as above but with an empty name, which must be rejected.
        mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(task("", scriptId)))
                .andExpect(status().is4xxClientError());

        mvc.perform(put("/experimental/automation-tasks/" + a).with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(task(name + "-c", scriptId)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name + "-c"));
        // The script is new to this test, so only its two stored tasks are linked to it: a, now
        // renamed -c, and b. A length of 2 also shows that the empty-name task was not stored.
        mvc.perform(get("/experimental/automation-tasks").param("scriptId", String.valueOf(scriptId)).with(user))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[?(@.name == '" + name + "-c')]").isNotEmpty());
        mvc.perform(get("/experimental/automation-tasks/" + b).with(user))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name + "-b"));

        mvc.perform(delete("/experimental/automation-tasks/" + b).with(csrf()).with(user)).andExpect(status().isOk());
        // Reading the deleted task must now fail with a client error.
        mvc.perform(get("/experimental/automation-tasks/" + b).with(user)).andExpect(status().is4xxClientError());
    }

    @Test
    void parameterValuesMustFitTheTypesOfTheScriptsParameters() throws Exception {
        RequestPostProcessor user = admin();
        String name = "typed-" + System.nanoTime();
        // The script declares count as a required NUMBER, force as an optional BOOLEAN and host as
        // an optional IP.
        String script = mvc.perform(post("/experimental/automation-scripts/metadata").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"type\":\"SH\",\"os\":[\"Linux\"],\"inlineScript\":\"echo $*\",\"active\":true,"
                                + "\"exitCodes\":[],\"parameters\":[{\"name\":\"count\",\"type\":\"NUMBER\",\"required\":true},"
                                + "{\"name\":\"force\",\"type\":\"BOOLEAN\",\"required\":false},{\"name\":\"host\",\"type\":\"IP\",\"required\":false}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        long scriptId = id(script);
        // Each parameter entry is built from the script's response, so scriptParamId, name and
        // type match what was stored, and the value is left as a %s placeholder.
        String[] params = new String[3];
        for (int i = 0; i < 3; i++) {
            String param = JsonPath.read(script, "$.parameters[" + i + "].name");
            // The required flag is true only for count. String.format later fills placeholders in
            // array order, so the value arrays below assume the response lists count, force and
            // host in the order they were posted.
            params[i] = "{\"scriptParamId\":" + JsonPath.read(script, "$.parameters[" + i + "].id") + ",\"name\":\"" + param
                    + "\",\"type\":\"" + JsonPath.read(script, "$.parameters[" + i + "].type") + "\",\"required\":"
                    + param.equals("count") + ",\"value\":\"%s\"}";
        }
        // The task string goes through String.format, so it must contain no % other than the three
        // placeholders.
        String task = "{\"name\":\"" + name + "\",\"scriptId\":" + scriptId + ",\"exitCodes\":[],\"parameters\":["
                + String.join(",", params) + "]}";

        // "many" is not a number, and the error message names the parameter, the rejected value
        // and the expected type.
        mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(String.format(task, "many", "", "")))
                .andExpect(status().is4xxClientError())
                .andExpect(jsonPath("$.message").value("The value of the parameter count (many) is not of the type NUMBER"));
        // Each row holds one kind of bad input: "yes" for the BOOLEAN, the three-part "10.0.0" for
        // the IP, and an empty value for the required count.
        for (String[] wrong : new String[][] {{"3", "yes", ""}, {"3", "", "10.0.0"}, {"", "", ""}}) {
            mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(task, (Object[]) wrong))).andExpect(status().is4xxClientError());
        }
        // "True" with a capital T passes as a BOOLEAN, and a four-part address passes as an IP, so
        // all three parameters are stored.
        mvc.perform(post("/experimental/automation-tasks").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(String.format(task, "3", "True", "10.0.0.1")))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.parameters.length()").value(3));
    }
}
