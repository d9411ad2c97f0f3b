package com.branovia.pg.patchlimit.services;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.services.PatchFilterService;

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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * /experimental/patch-governance/patch-limitation/rules: rules are created, listed, read, updated and
 * deleted; a rule asked to be enabled stays disabled without a valid patch filter.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PatchLimitationRulesControllerTest {

    private static final String URL = "/experimental/patch-governance/patch-limitation/rules";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PatchFilterService patchFilterService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    private static String rule(String name, long filterId) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"enabled\":true,\"smartGroups\":[],"
                + "\"patchFilters\":[{\"id\":" + filterId + "}]}";
    }

    @Test
    void rulesAreKeptAndOnlyRulesWithAValidFilterStayEnabled() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        AppUser admin = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("pl-admin-" + s);
            u.setFirstName("Patch");
            u.setLastName("Limit");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(admin, null, List.of());
        SecurityContextHolder.getContext().setAuthentication(token);
        PatchFilter valid;
        PatchFilter invalid;
        try {
            valid = patchFilterService.create(new PatchFilter().setName("pl-ok-" + s).setFilters("{\"category\":\"Security\"}"));
            invalid = patchFilterService.create(new PatchFilter().setName("pl-bad-" + s).setFilters("{\"noSuchField\":1}"));
        } finally {
            SecurityContextHolder.clearContext();
        }
        RequestPostProcessor user = authentication(token);

        String created = mvc.perform(post(URL).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-a-" + s, valid.getId())))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.patchFilters[0].valid").value(true))
                .andReturn().getResponse().getContentAsString();
        mvc.perform(post(URL).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-b-" + s, invalid.getId())))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.enabled").value(false));

        mvc.perform(get(URL).param("limit", "100").with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.name == 'pl-a-" + s + "')].enabled").value(true))
                .andExpect(jsonPath("$.content[?(@.name == 'pl-b-" + s + "')].enabled").value(false));

        Integer id = com.jayway.jsonpath.JsonPath.read(created, "$.id");
        mvc.perform(put(URL + "/" + id).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-c-" + s, valid.getId())))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("pl-c-" + s));
        mvc.perform(put(URL + "/" + Long.MAX_VALUE).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-d-" + s, valid.getId())))
                .andExpect(status().isPreconditionFailed());

        mvc.perform(delete(URL + "/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get(URL + "/" + id).with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$").doesNotExist());
    }
}
