/*
 * Checks that running the built-in task creator twice, as the "Policy Manager" user, leaves both
 * check-and-reboot scripts flagged as built-in in the script metadata. After the second run the
 * Linux one still counts a single task. The test finds or saves that user in a transaction, calls
 * init twice, then reads the metadata endpoint authenticated as that user and picks scripts out of
 * the JSON array by name.
 */
package com.branovia.automation.tasks.utils;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The built-in scripts and tasks (among them check-and-reboot for Linux and Windows) are created as the system user, each
 * script with its own parameters.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BuiltInTasksCreatorTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private BuiltInTasksCreator creator;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private TransactionTemplate tx;

    @Test
    void checkAndRebootScriptsAreBuiltInAndListed() throws Exception {
        // the system user the creator runs as (the server's first start makes it)
        AppUser system = tx.execute(t -> {
            // The lookup ignores users in DELETED status, so a deleted "Policy Manager" row does
            // not count and a fresh one is saved below.
            AppUser u = users.findByUsernameIgnoreCaseAndStatusNot("Policy Manager", UserStatus.DELETED);
            if (u == null) {
                u = new AppUser();
                u.setUsername("Policy Manager");
                u.setFirstName("Policy");
                u.setLastName("Manager");
                u.setAdmin(true);
                u.setEnabled(true);
                // Saved as an enabled admin with NON_DELETABLE status, so later lookups that
                // exclude DELETED still find it.
                u.setStatus(UserStatus.NON_DELETABLE);
                u = users.save(u);
            }
            return u;
        });
        // The second init checks that repeating creation adds nothing: the Linux script must still
        // report numTasks 1 below.
        creator.init();
        creator.init();

        // The token carries the user entity itself as principal with its authorities, so the
        // endpoint sees that user. The Solaris service script must list its parameters as
        // ServiceName then ActionName, in that order.
        mvc.perform(get("/experimental/automation-scripts/metadata")
                        .with(authentication(new UsernamePasswordAuthenticationToken(system, null, system.getAuthorities()))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + AutomationTaskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME + "')].builtIn").value(true))
                .andExpect(jsonPath("$[?(@.name == '" + AutomationTaskHelper.WINDOWS_CHECK_AND_REBOOT_SCRIPT_NAME + "')].builtIn").value(true))
                .andExpect(jsonPath("$[?(@.name == '" + AutomationTaskHelper.LINUX_CHECK_AND_REBOOT_SCRIPT_NAME + "')].numTasks").value(1))
                .andExpect(jsonPath("$[?(@.name == 'Start Stop Service Solaris')].parameters[*].name").value(equalTo(List.of("ServiceName", "ActionName"))));
    }
}
