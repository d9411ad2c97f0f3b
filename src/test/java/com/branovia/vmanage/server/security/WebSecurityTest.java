/*
 * Checks the application's security configuration end to end through MockMvc against the full
 * Spring Boot context, with no mock user, so each request carries its own credentials or session.
 * Both tests share one admin account, web.admin, which admin() creates on first use and finds
 * again afterwards. Its password is for the form login and its API key is for HTTP Basic. Logins
 * and logouts are read back from the audit log through audited(), and failed attempts through the
 * UserLock repository. Data persists between tests and runs, so the assertions compare counts
 * before and after rather than absolute values.
 */
package com.branovia.vmanage.server.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.UserStatus;
import com.branovia.properties.BranoviaProperties;
import com.branovia.userlock.entity.UserLock;
import com.branovia.userlock.repository.UserLockRepository;
import com.branovia.userlock.service.UserLockHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The web security as configured: anonymous callers get 401; a form login with a wrong password
 * is refused, audited and counted towards the user lock; a good one is audited, redirected to the
 * licence acceptance while the licence isn't accepted, and keeps a session until the logout; REST
 * calls under /rest-api authenticate with the user's API key over HTTP Basic; repeated failed logins
 * lock the user out until the lock's schedule releases it. The certificate tasks' downloads take the
 * API key over HTTP Basic or the web session.
 */
@SpringBootTest
@AutoConfigureMockMvc
class WebSecurityTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private LogService logService;
    @Autowired
    private UserLockRepository userLocks;
    @Autowired
    private UserLockHandler userLockHandler;
    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Finds or creates the shared admin, looking the name up case-insensitively. Because an
     * existing row is returned as it is, the password and API key below are set only when the row
     * is first saved.
     */
    private AppUser admin() {
        AppUser found = users.findByUsernameIgnoreCase("web.admin");
        if (found != null) {
            return found;
        }
        AppUser user = new AppUser();
        user.setUsername("web.admin");
        user.setFirstName("Web");
        user.setLastName("Admin");
        user.setEmail("web.admin@example.com");
        user.setStatus(UserStatus.ACTIVE);
        user.setEnabled(true);
        user.setAdmin(true);
        // Only the encoder's hash is stored, while the form logins below send the plain value.
        user.setPassword(passwordEncoder.encode("Str0ng_Pass"));
        user.setApiAccessAllowed(true);
        // The key is stored through SecureStringService, and HTTP Basic requests send the plain
        // string as their password.
        user.setApiAccessKey(secureStringService.secure("api-key-of-web-admin"));
        return users.save(user);
    }

    /**
     * Counts audit entries with the given message whose user reads Web Admin, this admin's first
     * and last name. Reading up to 100000 entries also counts entries from earlier tests and runs,
     * so callers compare a count taken before an action with one taken after it.
     */
    private long audited(String message) {
        List<LogEntry> entries = logService.readAllByLimit(100000);
        return entries.stream().filter(e -> message.equals(e.getMessage()) && "Web Admin".equals(e.getUser())).count();
    }

    @Test
    void certificateDownloadsTakeTheApiKeyOrTheWebSession() throws Exception {
        admin();
        // nanoTime gives a file name that won't clash with certificate files already in the
        // folder.
        String name = "wsus-" + System.nanoTime() + ".cer";
        // createDirectories creates the configured folder if it is absent and returns its path, so
        // resolve gives the file inside it.
        Path cert = Files.createDirectories(Path.of(branoviaProperties.getWsusCertificatesPath())).resolve(name);
        Files.writeString(cert, "certificate " + name);

        // With the API key over HTTP Basic, the body download returns exactly the text written to
        // the file.
        assertThat(mvc.perform(get("/install/wsus-certificate/body/" + name).with(httpBasic("web.admin", "api-key-of-web-admin")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).isEqualTo("certificate " + name);
        // A wrong key is answered with 401 even though the file exists.
        mvc.perform(get("/install/wsus-certificate/sha256/" + name).with(httpBasic("web.admin", "wrong-key")))
                .andExpect(status().isUnauthorized());
        // no third-party certificate is set: the route answers, with nothing to send
        mvc.perform(get("/install/3p-certificate/sha256").with(httpBasic("web.admin", "api-key-of-web-admin")))
                .andExpect(status().isNoContent());
        // A form login gives a session, and the 3xx answer is the redirect after a successful
        // login.
        MockHttpSession session = (MockHttpSession) mvc.perform(formLogin("/login").user("web.admin").password("Str0ng_Pass"))
                .andExpect(status().is3xxRedirection()).andReturn().getRequest().getSession();
        // The same download succeeds with only the web session and no Basic header.
        mvc.perform(get("/install/wsus-certificate/sha256/" + name).session(session)).andExpect(status().isOk());
        Files.delete(cert);
    }

    @Test
    void formLoginLogoutAndApiKeyAccess() throws Exception {
        AppUser admin = admin();
        // Without credentials, both the web API and the REST API answer 401 instead of redirecting
        // to a login page.
        mvc.perform(get("/experimental/users")).andExpect(status().isUnauthorized());
        mvc.perform(get("/rest-api/users")).andExpect(status().isUnauthorized());

        // Counted against the user lock: five attempts is the bound asserted next, and a single
        // failure must take the count below it.
        mvc.perform(formLogin("/login").user("web.admin").password("wrong")).andExpect(status().isUnauthorized());
        assertThat(userLocks.findByUserId(admin.getId()).getAttemptsLeft()).isLessThan(5);
        // An unknown user gets the same 401 as a wrong password.
        mvc.perform(formLogin("/login").user("nobody.here").password("wrong")).andExpect(status().isUnauthorized());

        // The count is taken first because audit entries from earlier tests and runs stay in the
        // log.
        long logins = audited("Logged in");
        MvcResult login = mvc.perform(formLogin("/login").user("web.admin").password("Str0ng_Pass"))
                .andExpect(status().is3xxRedirection()).andReturn();
        // The licence isn't accepted in this database, so the redirect passes the next page as a
        // parameter and ends on the accept-license route.
        assertThat(login.getResponse().getRedirectedUrl()).startsWith("/index.html?next=").endsWith("#!/accept-license");
        assertThat(audited("Logged in")).isEqualTo(logins + 1);
        // a successful login clears the failed attempts
        assertThat(userLocks.findByUserId(admin.getId())).isNull();

        // The login request's session carries the authentication into the following requests.
        MockHttpSession session = (MockHttpSession) login.getRequest().getSession();
        mvc.perform(get("/experimental/permissions/own").session(session)).andExpect(status().isOk());
        // The logout is sent with a Referer, and the expected answer is 200 rather than a
        // redirect.
        mvc.perform(post("/logout").session(session).header("Referer", "http://localhost/patch-governance/x"))
                .andExpect(status().isOk());
        // Only a positive count is checked, since earlier runs have logged out as well.
        assertThat(audited("Logged out")).isPositive();
        assertThat(session.isInvalid()).isTrue();

        // On /rest-api the API key works as the Basic password, and the user list includes the
        // admin.
        String listed = mvc.perform(get("/rest-api/users").with(httpBasic("web.admin", "api-key-of-web-admin")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(listed).contains("web.admin");
        // The login password isn't accepted as the Basic password there.
        mvc.perform(get("/rest-api/users").with(httpBasic("web.admin", "Str0ng_Pass"))).andExpect(status().isUnauthorized());

        // repeated failures lock the user out until UserLockHandler's schedule releases the lock
        for (int i = 0; i < 6; i++) {
            // The successful login above cleared the attempts, so these six failures in a row use
            // up the allowance counted down from five.
            mvc.perform(formLogin("/login").user("web.admin").password("wrong")).andExpect(status().isUnauthorized());
        }
        // Once the account is locked, even the right password gets 401.
        mvc.perform(formLogin("/login").user("web.admin").password("Str0ng_Pass")).andExpect(status().isUnauthorized());
        UserLock lock = userLocks.findByUserId(admin.getId());
        // Backdates the lock by 601 minutes, one minute past ten hours, so that any lock period up
        // to ten hours has already elapsed when the release runs.
        lock.setLockedAt(new Date(System.currentTimeMillis() - 601 * 60_000L));
        userLocks.save(lock);
        // Calls the scheduled release directly instead of waiting for its schedule.
        userLockHandler.unlockUsers();
        // After the release, the right password logs in again and is redirected.
        mvc.perform(formLogin("/login").user("web.admin").password("Str0ng_Pass")).andExpect(status().is3xxRedirection());
    }
}
