/*
 * One test builds a directory with a bind user and two more users. It drives the users-directory,
 * ldaps, domain group and domain user routes, and the form login, in an order where each step
 * depends on the state left by the last: the stored server, the added group, the added user. The
 * server helper differs between requests only in the bind password. At the end the stored server
 * is deleted, so the listing is empty again.
 */
package com.branovia.core.ldap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * LDAP servers against the in-memory directory on this machine: a server whose bind user can't log
 * in is refused, a working one is stored (once per domain), listed under /v1/ldaps and deleted; a
 * user without MANAGE_USERS is refused. Directory users log in through the form login (as user@domain and as
 * the down-level DOMAIN-backslash-user) once their
 * domain group or they themselves are added (domain group and domain user endpoints), and no longer
 * once their group is disabled.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LdapServerControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private ObjectMapper json;

    /**
     * An existing account is returned as it is, so repeated runs against the same database reuse
     * the username instead of saving a second one.
     */
    private AppUser account(String name, boolean admin) {
        AppUser found = users.findByUsernameIgnoreCase(name);
        if (found != null) {
            return found;
        }
        AppUser user = new AppUser();
        user.setUsername(name);
        user.setFirstName(name);
        user.setLastName("Tester");
        user.setEmail(name + "@example.com");
        user.setStatus(UserStatus.ACTIVE);
        user.setEnabled(true);
        user.setAdmin(admin);
        return users.save(user);
    }

    /**
     * The bind user is given in user@domain form, which AdBindNames turns into a DN; with ssl and
     * trustAllCertificates false the server is reached over plain LDAP.
     */
    private String server(int port, String password) throws Exception {
        return json.writeValueAsString(Map.of("hosts", List.of("127.0.0.1"), "domain", InMemoryActiveDirectory.DOMAIN,
                "port", port, "user", "binder@" + InMemoryActiveDirectory.DOMAIN, "password", password,
                "enabled", true, "ssl", false, "trustAllCertificates", false));
    }

    @Test
    void ldapServersAreTestedStoredListedAndDeleted() throws Exception {
        AppUser admin = account("ldap.admin", true);
        // try-with-resources shuts the directory down even when an assertion fails; each run gets
        // a new directory on a new port.
        try (InMemoryActiveDirectory directory = new InMemoryActiveDirectory()) {
            // The bind user belongs to no group; it is only used as the server's bind account.
            directory.addUser("binder", "Bind-123", "Bind", "User");
            directory.addUser("bob", "Secret-456", "Bob", "Operator", "Patch Operators");
            directory.addUser("carol", "Secret-789", "Carol", "Lead");

            // With the wrong bind password the server is refused with 400, and nothing is stored.
            mvc.perform(post("/experimental/users-directory").with(user(admin)).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content(server(directory.getPort(), "wrong")))
                    .andExpect(status().isBadRequest());
            mvc.perform(post("/experimental/users-directory").with(user(admin)).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content(server(directory.getPort(), "Bind-123")))
                    .andExpect(status().isOk());
            // A second server for the same domain is refused with a 4xx answer.
            mvc.perform(post("/experimental/users-directory").with(user(admin)).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content(server(directory.getPort(), "Bind-123")))
                    .andExpect(status().is4xxClientError());

            // The total of 1 requires that no other LDAP server is stored; the delete at the end
            // brings it back to 0.
            String page = mvc.perform(get("/v1/ldaps").with(user(admin))).andExpect(status().isOk())
                    .andExpect(jsonPath("$.total").value(1))
                    .andExpect(jsonPath("$.content[0].domain").value(InMemoryActiveDirectory.DOMAIN))
                    .andReturn().getResponse().getContentAsString();
            long id = json.readTree(page).get("content").get(0).get("id").asLong();

            // A non-admin account gets 403 on the listing.
            mvc.perform(get("/v1/ldaps").with(user(account("ldap.plain", false)))).andExpect(status().isForbidden());

            // a directory user logs in through the form only once their group or they themselves are added
            String bob = "bob@" + InMemoryActiveDirectory.DOMAIN;
            // The correct password still gets 401 while neither the user nor their group has been
            // added.
            mvc.perform(formLogin("/login").user(bob).password("Secret-456")).andExpect(status().isUnauthorized());
            // Validating "group@domain" returns the ldapGroupId that the add request below needs.
            long group = json.readTree(mvc.perform(get("/experimental/users/domain/group/validate").with(user(admin))
                    .param("groupNameWithDomain", "Patch Operators@" + InMemoryActiveDirectory.DOMAIN)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString()).get("ldapGroupId").asLong();
            mvc.perform(post("/experimental/users/domain/group").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content(json.writeValueAsString(Map.of("ldapId", group, "admin", false, "enabled", true)))).andExpect(status().isOk());
            mvc.perform(formLogin("/login").user(bob).password("wrong")).andExpect(status().isUnauthorized());
            mvc.perform(formLogin("/login").user(bob).password("Secret-456")).andExpect(status().is3xxRedirection());
            // The down-level DOMAIN-backslash-name form reaches the same account and gets the same
            // answers for a right and a wrong password.
            mvc.perform(formLogin("/login").user("BRANOVIA\\bob").password("Secret-456")).andExpect(status().is3xxRedirection());
            mvc.perform(formLogin("/login").user("BRANOVIA\\bob").password("wrong")).andExpect(status().isUnauthorized());
            // disabling the group disables the users it let in
            mvc.perform(patch("/experimental/users/domain/group/" + group + "/disable").with(user(admin)).with(csrf()))
                    .andExpect(status().isOk());
            // After the group is disabled, the correct password gets 401 again.
            mvc.perform(formLogin("/login").user(bob).password("Secret-456")).andExpect(status().isUnauthorized());

            String carol = "carol@" + InMemoryActiveDirectory.DOMAIN;
            // Validating the user's name returns the ldapUserId that the add request below needs.
            long ldapUser = json.readTree(mvc.perform(get("/experimental/users/domain/user/validate").with(user(admin))
                    .param("userNameWithDomain", carol)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString()).get("ldapUserId").asLong();
            mvc.perform(post("/experimental/users/domain/user").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content(json.writeValueAsString(Map.of("userName", carol, "ldapId", ldapUser, "admin", true, "enabled", true,
                            "apiAccessAllowed", false)))).andExpect(status().isOk());
            mvc.perform(formLogin("/login").user(carol).password("Secret-789")).andExpect(status().is3xxRedirection());
            // The user was added with admin true, and after login the stored account must carry
            // that flag.
            assertThat(users.findByUsernameIgnoreCase(carol).isAdmin()).isTrue();

            // The server is deleted by the id read from the listing, which then has to be empty.
            mvc.perform(delete("/experimental/users-directory/" + id).with(user(admin)).with(csrf())).andExpect(status().isOk());
            mvc.perform(get("/v1/ldaps").with(user(admin))).andExpect(jsonPath("$.total").value(0));
        }
    }
}
