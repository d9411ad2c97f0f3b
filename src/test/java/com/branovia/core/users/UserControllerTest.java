/*
 * Tests the user management endpoints through MockMvc, signing users in per request and checking
 * responses, stored records and audit entries. The admin and plain accounts are looked up by name
 * and created only when missing, so they persist across tests. body() builds the JSON that a user
 * create or update sends, and create() posts it and returns the new id. The first test runs the
 * user life cycle in a fixed order, and later steps rely on the users, passwords and audit entries
 * left by earlier ones.
 */
package com.branovia.core.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.auditing.repositories.LogRepository;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.repositories.LdapGroupRepository;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.UserStatus;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Users through /experimental/users as an admin: create (a weak password is refused), list,
 * update (a new password logs in), disable, enable and delete, and an Azure AD group created and
 * renamed, each user action written to the audit log; a user without MANAGE_USERS is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class UserControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private LogService logService;
    @Autowired
    private ObjectMapper json;
    @Autowired
    private LdapGroupRepository groups;
    @Autowired
    private LogRepository logs;

    /**
     * Find-or-create by username, ignoring case. An existing account is returned as stored, even
     * when its admin flag differs from the one asked for.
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
        user.setEmail(name + "@branovia.test");
        user.setStatus(UserStatus.ACTIVE);
        user.setEnabled(true);
        user.setAdmin(admin);
        return users.save(user);
    }

    private String body(Object id, String userName, String password) throws Exception {
        // Map.of builds an unmodifiable map and rejects null values. The fields are therefore
        // copied into a HashMap, and the id is put in only when given: a create sends none, while
        // an update sends the existing id.
        Map<String, Object> dto = new java.util.HashMap<>(Map.of("userName", userName, "firstName", "First " + userName,
                "lastName", "Last", "email", userName + "@example.com", "password", password, "admin", false, "enabled", true));
        if (id != null) {
            dto.put("id", id);
        }
        return json.writeValueAsString(dto);
    }

    private long create(AppUser admin, String userName) throws Exception {
        String answer = mvc.perform(post("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(null, userName, "Str0ng_Pass"))).andExpect(status().isCreated())
                .andExpect(jsonPath("$.userName").value(userName)).andReturn().getResponse().getContentAsString();
        // The answer is read back as a tree to take the generated id.
        return json.readTree(answer).get("id").asLong();
    }

    @Test
    void adminManagesUsersAndEachActionIsAudited() throws Exception {
        AppUser admin = account("users.admin", true);

        // The plain word password is refused as weak with 409, and the message carries an
        // exception name rather than a readable text.
        mvc.perform(post("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(null, "weak.user", "password"))).andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value("WeakPasswordException"));

        long first = create(admin, "first.user");
        long second = create(admin, "second.user");
        // A username that is already taken answers 409 in the same way.
        mvc.perform(post("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(null, "first.user", "Str0ng_Pass"))).andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value("UsernameBusyException"));

        // An update may send an empty password and still succeed; the answer carries the stored
        // first name.
        mvc.perform(put("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(first, "first.user", ""))).andExpect(status().isOk())
                .andExpect(jsonPath("$.firstName").value("First first.user"));

        // Disable and enable are each checked by reading the user back afterwards.
        mvc.perform(patch("/experimental/users/" + second + "/disable").with(user(admin)).with(csrf())).andExpect(status().isOk());
        mvc.perform(get("/experimental/users/" + second).with(user(admin)).with(csrf())).andExpect(jsonPath("$.enabled").value(false));
        mvc.perform(patch("/experimental/users/" + second + "/enable").with(user(admin)).with(csrf())).andExpect(status().isOk());
        mvc.perform(get("/experimental/users/" + second).with(user(admin)).with(csrf())).andExpect(jsonPath("$.enabled").value(true));

        // a password change: the new password logs in, the old one no longer does
        mvc.perform(put("/experimental/users").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(second, "second.user", "N3w_Str0ng!"))).andExpect(status().isOk());
        // The old password answers 401, while the new one answers a redirect, which is what a
        // successful form login returns.
        mvc.perform(formLogin("/login").user("second.user").password("Str0ng_Pass")).andExpect(status().isUnauthorized());
        mvc.perform(formLogin("/login").user("second.user").password("N3w_Str0ng!")).andExpect(status().is3xxRedirection());

        // an Azure AD group is kept as a user of its own type, created and renamed
        String azure = json.writeValueAsString(Map.of("azureGroupID", "azure-group-1", "azureGroupName", "Azure Ops",
                "enabled", true, "apiAccessAllowed", false));
        // The Azure AD group is stored as a user whose username is the group ID, which is how its
        // id is found below.
        mvc.perform(post("/experimental/users/azure").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(azure)).andExpect(status().isOk());
        long azureId = users.findByUsernameIgnoreCase("azure-group-1").getId();
        // The rename sends the id just found and the same group ID together with the new name.
        mvc.perform(put("/experimental/users/azure").with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("id", azureId, "azureGroupID", "azure-group-1",
                        "azureGroupName", "Azure Operators", "enabled", true, "apiAccessAllowed", false)))).andExpect(status().isOk());
        mvc.perform(get("/experimental/users/" + azureId).with(user(admin))).andExpect(jsonPath("$.azureGroupName").value("Azure Operators"));

        String listed = mvc.perform(get("/experimental/users").with(user(admin)).with(csrf())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Checked as plain text, since only the presence of the usernames matters.
        assertThat(listed).contains("first.user", "second.user");

        mvc.perform(delete("/experimental/users/" + first).with(user(admin)).with(csrf())).andExpect(status().isOk());
        listed = mvc.perform(get("/experimental/users").with(user(admin)).with(csrf())).andReturn().getResponse().getContentAsString();
        // After the delete, the first user is gone from the list while the second stays.
        assertThat(listed).contains("second.user").doesNotContain("first.user");

        List<LogEntry> audit = logService.readAllByLimit(100000);
        // Entries are matched on the acting user's first and last name, users.admin Tester, as set
        // by account(). The check asks for at least five rather than an exact count, because the
        // reused admin also gathers entries from the other tests.
        assertThat(audit).filteredOn(e -> "users.admin Tester".equals(e.getUser())).hasSizeGreaterThanOrEqualTo(5);

        AppUser plain = account("users.plain", false);
        // The plain account has no permissions set, so its attempt to create a user answers 403.
        mvc.perform(post("/experimental/users").with(user(plain)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body(null, "third.user", "Str0ng_Pass"))).andExpect(status().isForbidden());
    }

    @Test
    void aDomainUserOfADomainWithoutDirectoryIsRefused() throws Exception {
        AppUser admin = account("users.admin", true);
        // Both the name before the @ and the domain after it appear in the refusal, which answers
        // 400.
        mvc.perform(get("/experimental/users/domain/user/validate").param("userNameWithDomain", "ghost@nowhere.example").with(user(admin)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("ghost: the domain nowhere.example has no user directory"));
    }

    @Test
    void removingAllRightsOfADirectoryGroupIsAuditedAsSuch() throws Exception {
        AppUser admin = account("users.admin", true);
        LdapGroup group = new LdapGroup();
        // A random name restricts the audit message counts below to this group.
        group.setName("rights-" + UUID.randomUUID());
        group.setExplicit(true);
        group.setEnabled(true);
        group = groups.save(group);

        // Deleting the group's rights answers 200 and keeps the group, only clearing its explicit
        // flag.
        mvc.perform(delete("/experimental/users/groups/" + group.getId()).with(user(admin)).with(csrf())).andExpect(status().isOk());
        assertThat(groups.findById(group.getId()).get().isExplicit()).isFalse();
        // The audit log holds exactly one removal entry and no addition entry for this group.
        assertThat(logs.countByMessage("All rights of LDAP group " + group.getName() + " were removed")).isEqualTo(1);
        assertThat(logs.countByMessage("LDAP group " + group.getName() + " was added")).isZero();
    }
}
