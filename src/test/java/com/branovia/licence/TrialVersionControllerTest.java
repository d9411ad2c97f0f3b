package com.branovia.licence;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The trial written at the first start is read back through the trial endpoints: a trial, limited in
 * time and not expired; an unlock key is refused to a user who is no admin, and a bad key is
 * refused to an admin; the login page's trial state and unlock key need no login. Without the
 * licence key file the login is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TrialVersionControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private BranoviaProperties branoviaProperties;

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
        user.setPassword(passwordEncoder.encode("Str0ng_Pass"));
        return users.save(user);
    }

    @Test
    void trialStateIsReadAndUnlockKeysAreChecked() throws Exception {
        AppUser admin = account("trial.admin", true);
        mvc.perform(get("/experimental/trial/state").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.trial").value(true)).andExpect(jsonPath("$.timeUnlimited").value(false));
        mvc.perform(get("/experimental/trial").with(user(admin))).andExpect(jsonPath("$").value(false));
        mvc.perform(get("/experimental/trial/user").with(user(admin))).andExpect(status().isOk());

        mvc.perform(post("/experimental/trial/activate").with(user(account("trial.plain", false))).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"not-a-key\"}")).andExpect(status().isForbidden());
        mvc.perform(post("/experimental/trial/activate").with(user(admin)).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"not-a-key\"}")).andExpect(status().isBadRequest());

        // the login page reads the trial state and sends unlock keys without a login
        mvc.perform(get("/trial-state")).andExpect(status().isOk()).andExpect(jsonPath("$.trial").value(true));
        mvc.perform(post("/trial-activate").contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"not-a-key\"}"))
                .andExpect(status().isBadRequest());
        mvc.perform(get("/experimental/trial/state")).andExpect(status().isUnauthorized());

        // the login checks the trial first: without the licence key file nobody logs in
        mvc.perform(formLogin("/login").user("trial.admin").password("Str0ng_Pass")).andExpect(status().is3xxRedirection());
        File key = new File(branoviaProperties.getLicenceKeyPath(), "licence.key");
        File aside = new File(key.getPath() + ".aside");
        try {
            assertThat(key.renameTo(aside)).isTrue();
            mvc.perform(formLogin("/login").user("trial.admin").password("Str0ng_Pass")).andExpect(status().isUnauthorized());
        } finally {
            aside.renameTo(key);
        }
    }
}
