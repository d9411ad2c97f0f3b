/*
 * Exercises a policy's compliance rules over MockMvc in a Spring Boot context. The single test
 * persists an admin-owned tool with a vai and a group whose filter is empty, then adds two rules
 * over HTTP. It checks creation, refused duplicates and missing severity, reading and swapping
 * priorities, a partial update, deletion and search. Names carry a random eight-character suffix
 * so these rows coexist with those of other runs, and the helpers build rule JSON and wrap
 * requests with CSRF, authentication and a JSON content type.
 */
package com.branovia.management.compliance.rules;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.Vai;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Compliance rules of a policy (tool): created, read, updated, reordered and deleted through
 * /experimental/policies and /experimental/compliance/rules; a taken name, a missing severity and a
 * priority list naming an unknown rule are refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class CompliancePolicyRulesTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Eight characters of a random UUID, appended to the tool, vai, group and rule names so they
     * stay unique in a shared database.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void rulesOfAPolicyKeepTheirPriorities() throws Exception {
        // The admin returned by SignedInUsers.savedAdmin is wrapped in a token, so each request
        // carries that user and its authorities instead of the @WithMockUser default.
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        RequestPostProcessor as = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        long toolId = tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName("tool-" + s);
            tool.setIcon(new byte[] {1});
            Vai vai = new Vai();
            vai.setUniqueName("vai-" + s);
            vai.setToolName(tool.getName());
            vai.setToolVersion("1.0");
            vai.setPath("/vais/" + s);
            vai.setToolDisplayName("Tool " + s);
            vai.setVirtualVersion("1.0");
            vai.setArchitecture(OsArchitecture.ALL);
            vai.setOsFamily(OsFamily.WINDOWS);
            vai.setVariables("{\"variables\":[]}");
            tool.addVai(vai);
            em.persist(tool);
            return tool.getId();
        });
        long groupId = tx.execute(t -> {
            // The filter {} places no condition on the group's members.
            SavedFilter filter = new SavedFilter().setName("group-" + s).setFilter("{}").setType(SavedFilterType.GLOBAL).setCreator(admin);
            em.persist(filter);
            return filter.getId();
        });
        String rules = "/experimental/policies/" + toolId + "/rules";

        // Creation order sets the starting priorities: first ranks above second, as the priority
        // list read below shows.
        long first = create(rules, "first-" + s, groupId, "\"HIGH\"", as);
        long second = create(rules, "second-" + s, groupId, "\"LOW\"", as);
        // Reusing first's name under the same policy is refused with 400.
        mvc.perform(send(post(rules), rule("first-" + s, groupId, "\"LOW\""), as)).andExpect(status().isBadRequest());
        // Passing the bare null literal as severity is refused too.
        mvc.perform(send(post(rules), rule("third-" + s, groupId, "null"), as)).andExpect(status().isBadRequest());

        mvc.perform(get(rules + "/priorities").with(as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.desiredPriorities[0]").value(first))
                .andExpect(jsonPath("$.desiredPriorities[1]").value(second));
        // previousPriorities states the current order and desiredPriorities the new one; here the
        // two ids swap places.
        mvc.perform(send(put(rules + "/priorities"), "{\"previousPriorities\":[" + first + "," + second + "],\"desiredPriorities\":["
                        + second + "," + first + "]}", as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.desiredPriorities[0]").value(second));
        // first + second + 1000 is larger than both ids, so it names no rule of this policy and
        // the reorder is refused.
        mvc.perform(send(put(rules + "/priorities"), "{\"previousPriorities\":[" + second + "," + first + "],\"desiredPriorities\":["
                + second + "," + (first + second + 1000) + "]}", as)).andExpect(status().isBadRequest());
        // The listing follows the new priorities, second before first.
        mvc.perform(get(rules).with(as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.content[0].id").value(second))
                .andExpect(jsonPath("$.content[1].id").value(first));

        // The PUT sends only name and severity; the smart group set at creation is still there, as
        // the read below checks.
        mvc.perform(send(put(rules + "/" + first), "{\"name\":\"renamed-" + s + "\",\"severity\":\"MEDIUM\"}", as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("renamed-" + s));
        mvc.perform(get("/experimental/compliance/rules/" + first).with(as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.severity").value("MEDIUM"))
                .andExpect(jsonPath("$.smartGroups[0].id").value(groupId));

        // After the delete the rule answers 404 and the priority list shrinks to the single
        // remaining id.
        mvc.perform(delete("/experimental/compliance/rules/" + second).with(csrf()).with(as)).andExpect(status().isNoContent());
        mvc.perform(get("/experimental/compliance/rules/" + second).with(as)).andExpect(status().isNotFound());
        mvc.perform(get(rules + "/priorities").with(as)).andExpect(status().isOk())
                .andExpect(jsonPath("$.desiredPriorities.length()").value(1))
                .andExpect(jsonPath("$.desiredPriorities[0]").value(first));
        // The query parameter is a JSON filter; matching the new name finds exactly one rule.
        mvc.perform(get("/experimental/compliance/rules").param("query", "{\"name\":\"renamed-" + s + "\"}").with(as))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(1));
    }

    /**
     * Asserts both the 201 status and the echoed name, then returns the id parsed from the
     * response body.
     */
    private long create(String rules, String name, long groupId, String severity, RequestPostProcessor as) throws Exception {
        String body = mvc.perform(send(post(rules), rule(name, groupId, severity), as)).andExpect(status().isCreated())
                .andExpect(jsonPath("$.name").value(name)).andReturn().getResponse().getContentAsString();
        return json.readTree(body).get("id").asLong();
    }

    /**
     * severity is inserted as raw JSON, so callers pass it quoted, as in "HIGH", or as the bare
     * literal null.
     */
    private static String rule(String name, long groupId, String severity) {
        return "{\"name\":\"" + name + "\",\"condition\":\"SHOULD_EXIST\",\"severity\":" + severity
                + ",\"fixStrategy\":\"OFF\",\"appliedFor\":\"TOOL\",\"enabled\":true,\"smartGroups\":[{\"id\":" + groupId + "}]}";
    }

    /**
     * Adds a CSRF token, the given authentication and a JSON body to a request.
     */
    private static MockHttpServletRequestBuilder send(MockHttpServletRequestBuilder request, String body, RequestPostProcessor as) {
        return request.with(csrf()).with(as).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
