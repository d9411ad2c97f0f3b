/*
 * Drives the endpoint-readiness HTTP endpoints through MockMvc against the full Spring context and
 * checks their results both in the JSON responses and through ReadinessSettingsService. The first
 * test creates CIDR-scoped repository settings, checks which ones match a list of endpoint
 * addresses for an OS, then updates and deletes one. It also overwrites the global readiness
 * settings and puts the earlier JSON back. The second test signs in a saved admin and queries the
 * report, total and ZIP download endpoints with a filter that matches nothing. Names carry a
 * random suffix so rows left in the shared database from earlier runs do not affect the
 * assertions.
 */
package com.branovia.pg.endpointreadiness.services;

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
import com.branovia.model.AppUser;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * /experimental/patch-governance/endpoint-readiness: repository settings by OS and CIDR, matched to an
 * endpoint's address, and the readiness settings.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class PatchingReadinessSettingsControllerTest {

    /**
     * Base path shared by every request; each endpoint name is appended directly, so the trailing
     * slash is required.
     */
    private static final String URL = "/experimental/patch-governance/endpoint-readiness/";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ReadinessSettingsService settingsService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * Builds a repository-settings body for Rocky Linux with one CIDR and two repo names; the name
     * and CIDR are inserted without escaping, so they must not contain quotes.
     */
    private static String repo(String name, String cidr) {
        return "{\"name\":\"" + name + "\",\"os\":\"LINUX_ROCKY\",\"cidr\":[\"" + cidr + "\"],\"repos\":[\"baseos\",\"appstream\"],"
                + "\"enabled\":true}";
    }

    @Test
    void repositoriesAreMatchedByCidrAndSettingsAreStored() throws Exception {
        // Eight characters of a random UUID keep this run's repository names unique among rows
        // that persist in the shared database.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String a = mvc.perform(post(URL + "repositories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(repo("rdy-a-" + s, "10.71.0.0/16")))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.cidr[0]").value("10.71.0.0/16"))
                .andReturn().getResponse().getContentAsString();
        mvc.perform(post(URL + "repositories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(repo("rdy-b-" + s, "10.72.4.0/24")))
                .andExpect(status().isCreated());
        // A CIDR with a non-numeric prefix length is refused with 400, and the listing below shows
        // it was never stored.
        mvc.perform(post(URL + "repositories").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(repo("rdy-c-" + s, "10.73.0.0/x")))
                .andExpect(status().isBadRequest());
        mvc.perform(get(URL + "repositories"))
                .andExpect(jsonPath("$[?(@.name == 'rdy-b-" + s + "')].repos[1]").value("appstream"))
                .andExpect(jsonPath("$[?(@.name == 'rdy-c-" + s + "')]").isEmpty());

        assertThat(names(settingsService.readRepoSettingsByOsAndIp(OsName.LINUX_ROCKY, List.of("10.71.9.9"))))
                .contains("rdy-a-" + s).doesNotContain("rdy-b-" + s);
        assertThat(names(settingsService.readRepoSettingsByOsAndIp(OsName.LINUX_ROCKY, List.of("10.72.4.1", "10.72.5.1"))))
                .contains("rdy-b-" + s).doesNotContain("rdy-a-" + s);
        // The OS is part of the match: the same address under Alma Linux does not return the Rocky
        // repository.
        assertThat(names(settingsService.readRepoSettingsByOsAndIp(OsName.LINUX_ALMA, List.of("10.71.9.9"))))
                .doesNotContain("rdy-a-" + s);

        // Jayway reads the JSON id as an Integer; it is concatenated back into the path, so its
        // type does not matter.
        Integer id = com.jayway.jsonpath.JsonPath.read(a, "$.id");
        mvc.perform(put(URL + "repositories/" + id).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content(repo("rdy-a-" + s, "10.74.0.0/16")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.cidr[0]").value("10.74.0.0/16"));
        assertThat(names(settingsService.readRepoSettingsByOsAndIp(OsName.LINUX_ROCKY, List.of("10.71.9.9"))))
                .doesNotContain("rdy-a-" + s);
        mvc.perform(delete(URL + "repositories/" + id).with(csrf())).andExpect(status().isOk());
        mvc.perform(get(URL + "repositories")).andExpect(jsonPath("$[?(@.name == 'rdy-a-" + s + "')]").isEmpty());

        // The settings are global, so the current JSON is saved first and posted back in the
        // finally block, keeping other tests from seeing the values written here.
        String before = mvc.perform(get(URL + "settings")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        try {
            mvc.perform(post(URL + "settings").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"enabled\":true,\"repoNotMatchExemption\":false,\"checkRhSubscription\":true,"
                                    + "\"rhSubscriptionExceptions\":[\"rhel-a\",\"rhel-b\"],\"readinessCheckDelayReadyMin\":30,"
                                    + "\"readinessCheckDelayNotReadyMin\":7,\"wsusLastReportNotLaterMin\":60,\"readinessScriptTimeoutMin\":3}"))
                    .andExpect(status().isOk());
            mvc.perform(get(URL + "settings"))
                    .andExpect(jsonPath("$.enabled").value(true))
                    .andExpect(jsonPath("$.readinessCheckDelayNotReadyMin").value(7))
                    .andExpect(jsonPath("$.rhSubscriptionExceptions[1]").value("rhel-b"));
        } finally {
            mvc.perform(post(URL + "settings").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(before));
        }
    }

    @Test
    void readinessReportAndTotalsAnswerQueriesAndRefuseBrokenOnes() throws Exception {
        String none = "{\"computerName\":\"no-such-" + UUID.randomUUID() + "\"}";
        // A persisted admin is used because the report endpoints need a real AppUser as the
        // principal, not the mock user from the class annotation.
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        // The query is a JSON filter whose computer name is a fresh UUID, so nothing can match and
        // the page content is empty.
        mvc.perform(get(URL + "report").with(user).param("query", none)).andExpect(status().isOk())
                .andExpect(jsonPath("$.content").isEmpty());
        // With no matching endpoints the ratio is 0.0, not an error from dividing by zero.
        mvc.perform(get(URL + "total").with(user).param("query", none)).andExpect(status().isOk())
                .andExpect(jsonPath("$.totalRatioPerCent").value(0.0));
        byte[] zip = mvc.perform(get(URL + "report/download").with(user).param("query", none)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // A ZIP archive starts with the bytes "PK"; ISO-8859-1 maps each byte to one character, so
        // the first two bytes can be compared as text.
        assertThat(new String(zip, 0, 2, java.nio.charset.StandardCharsets.ISO_8859_1)).isEqualTo("PK");
        mvc.perform(get(URL + "os")).andExpect(status().isOk()).andExpect(jsonPath("$").isNotEmpty());
        // A truncated JSON query is refused with 400 rather than treated as an empty filter.
        mvc.perform(get(URL + "report").with(user).param("query", "{\"computerName\":")).andExpect(status().isBadRequest());
    }

    /**
     * Reduces repository entities to names so the assertions can use contains and doesNotContain.
     */
    private static List<String> names(List<EndpointRdySettingsRepo> repos) {
        return repos.stream().map(EndpointRdySettingsRepo::getName).collect(Collectors.toList());
    }
}
