package com.branovia.management.maintenancerule;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.AppUser;

import java.util.List;
import java.util.UUID;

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

/** /experimental/maintenance/rules creates, lists, updates and deletes rules of a maintenance window. */
@SpringBootTest
@AutoConfigureMockMvc
class MaintenanceRuleControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    private String rule(String name, long window) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"maintenanceWindow\":" + window + ",\"enabled\":true,\"smartGroups\":[]}";
    }

    @Test
    void rulesAreCreatedListedUpdatedAndDeleted() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        Object[] made = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("admin-" + s);
            u.setFirstName("Test");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            MaintenanceWindow w = new MaintenanceWindow().setName("window-" + s);
            em.persist(w);
            return new Object[] {u, w.getId()};
        });
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(made[0], null, List.of()));
        long window = (Long) made[1];

        for (String name : List.of("rule-a-" + s, "rule-b-" + s)) {
            mvc.perform(post("/experimental/maintenance/rules").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content(rule(name, window))).andExpect(status().isCreated());
        }
        String page = mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.name == 'rule-a-" + s + "')].maintenanceWindow.id").value((int) window))
                .andExpect(jsonPath("$.content[?(@.name == 'rule-b-" + s + "')]").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        List<Integer> ids = com.jayway.jsonpath.JsonPath.read(page, "$.content[?(@.name == 'rule-a-" + s + "')].id");

        mvc.perform(put("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(rule("rule-c-" + s, window))).andExpect(status().isOk());
        mvc.perform(delete("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(jsonPath("$.content[?(@.name =~ /rule-[ac]-" + s + "/)]").isEmpty());

        // an update of a rule that is not there changes nothing
        mvc.perform(put("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(rule("rule-d-" + s, window))).andExpect(status().isOk());
        mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(jsonPath("$.content[?(@.name == 'rule-d-" + s + "')]").isEmpty())
                .andExpect(jsonPath("$.content[?(@.name == 'rule-b-" + s + "')]").isNotEmpty());
    }
}
