/*
 * Drives role management through the REST endpoints against the shared database with no rollback,
 * so the admin is reused when already present. The test builds two roles, checks the refusals,
 * renames one role and widens its permissions, then creates a user holding the other role through
 * the users endpoint. It loads that user back through NewUserService so the request runs with the
 * authorities derived from the role, and it checks what that user may see and do. It ends by
 * deleting the renamed role. roleId() finds a role's id by listing all roles, because the create
 * call's reply is not read.
 */
package com.branovia.core.authorization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Roles through /experimental/roles: an admin creates, renames and deletes roles (a role without
 * permissions and a taken name are refused); a user given a role holds exactly its permissions
 * (/experimental/permissions/own) and, lacking MANAGE_USERS, is refused the roles.
 */
@SpringBootTest
@AutoConfigureMockMvc
class RolesAndPermissionsTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private ObjectMapper json;
    @Autowired
    private NewUserService newUserService;

    /**
     * The class has no rollback, so a "roles.admin" row left by an earlier run is returned rather
     * than inserted again.
     */
    private AppUser admin() {
        AppUser found = users.findByUsernameIgnoreCase("roles.admin");
        if (found != null) {
            return found;
        }
        AppUser user = new AppUser();
        user.setUsername("roles.admin");
        user.setFirstName("Roles");
        user.setLastName("Admin");
        user.setEmail("roles.admin@branovia.test");
        user.setStatus(UserStatus.ACTIVE);
        user.setEnabled(true);
        user.setAdmin(true);
        return users.save(user);
    }

    /**
     * Lists every role and returns the id of the one whose name matches exactly; the test fails
     * with an AssertionError if none matches.
     */
    private long roleId(AppUser admin, String name) throws Exception {
        JsonNode roles = json.readTree(mvc.perform(get("/experimental/roles").with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        for (JsonNode role : roles) {
            if (role.get("name").asText().equals(name)) {
                return role.get("id").asLong();
            }
        }
        throw new AssertionError("no role " + name);
    }

    @Test
    void rolesGrantTheirPermissionsAndGuardRoleManagement() throws Exception {
        AppUser admin = admin();
        String auditors = json.writeValueAsString(Map.of("name", "Auditors", "permissions", List.of("VIEW_ACTIVITIES", "ACCESS_LOGS")));
        mvc.perform(post("/experimental/roles").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(auditors))
                .andExpect(status().isOk());
        mvc.perform(post("/experimental/roles").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("name", "Taggers", "permissions", List.of("MANAGE_TAGS")))))
                .andExpect(status().isOk());
        // " auditors " differs from "Auditors" only in case and outer spaces, and the expectation
        // is that it still counts as taken; any 4xx status passes.
        mvc.perform(post("/experimental/roles").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("name", " auditors ", "permissions", List.of("MANAGE_TAGS")))))
                .andExpect(status().is4xxClientError());
        // A role with an empty permission list is refused with 400.
        mvc.perform(post("/experimental/roles").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("name", "Empty", "permissions", List.of()))))
                .andExpect(status().isBadRequest());

        long taggers = roleId(admin, "Taggers");
        // The update goes to the collection URL with the id in the body, renaming the role and
        // giving it two permissions in place of one.
        mvc.perform(put("/experimental/roles").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("id", taggers, "name", "Tag keepers", "permissions", List.of("MANAGE_TAGS", "ASSIGN_TAGS")))))
                .andExpect(status().isOk());
        mvc.perform(get("/experimental/roles/" + taggers).with(user(admin)).with(csrf())).andExpect(jsonPath("$.name").value("Tag keepers"))
                .andExpect(jsonPath("$.permissions.length()").value(2));

        // The user is created with the Auditors role by name, and the 201 reply echoes that role
        // name.
        String auditor = mvc.perform(post("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("userName", "role.auditor", "firstName", "Role", "lastName", "Auditor",
                        "email", "role.auditor@example.com", "password", "Str0ng_Pass", "admin", false, "enabled", true,
                        "roleNames", List.of("Auditors")))))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        assertThat(json.readTree(auditor).get("roleNames").get(0).asText()).isEqualTo("Auditors");
        // The principal is built from the stored user, so its authorities come from the role and
        // not from a test stub.
        UserDetails auditorUser = newUserService.loadUserByUsername("role.auditor");

        String own = mvc.perform(get("/experimental/permissions/own").with(user(auditorUser)).with(csrf())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The user's own permissions are exactly the two granted to Auditors.
        assertThat(json.readValue(own, List.class)).containsExactlyInAnyOrder("VIEW_ACTIVITIES", "ACCESS_LOGS");
        // Neither of those permissions is MANAGE_USERS, so listing roles is forbidden.
        mvc.perform(get("/experimental/roles").with(user(auditorUser)).with(csrf())).andExpect(status().isForbidden());

        mvc.perform(delete("/experimental/roles/" + taggers).with(user(admin)).with(csrf())).andExpect(status().isOk());
        // After the delete, the list keeps Auditors and no longer holds the renamed role.
        assertThat(mvc.perform(get("/experimental/roles").with(user(admin)).with(csrf())).andReturn().getResponse().getContentAsString())
                .contains("Auditors").doesNotContain("Tag keepers");
    }
}
