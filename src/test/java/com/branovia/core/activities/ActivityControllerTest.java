/*
 * Checks the activities API as an admin from SignedInUsers: a paged GET with limit 2 returns an
 * object with a numeric total and a content array. POST of a batch is refused with 400 when any
 * entry's action is not FIX, and when an entry has no action at all, each case with its own
 * message.
 */
package com.branovia.core.activities;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** Activities are listed page by page; creating one accepts only the FIX action. */
@SpringBootTest
@AutoConfigureMockMvc
class ActivityControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * Builds a signed-in admin through SignedInUsers, using this test's transaction template and
     * entity manager.
     */
    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    @Test
    void activitiesArePagedAndOnlyFixActionsAreAccepted() throws Exception {
        RequestPostProcessor user = admin();
        mvc.perform(get("/rest-api/activities").param("limit", "2").with(user))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").isNumber()).andExpect(jsonPath("$.content").isArray());

        // The first entry is a valid FIX, yet the whole batch is refused and the message names the
        // unsupported DEPLOY.
        mvc.perform(post("/experimental/activities").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"action\":\"FIX\",\"exceptionId\":1},{\"action\":\"DEPLOY\",\"exceptionId\":2}]"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("The activity type DEPLOY is not supported"));
        // An entry without an action field fails with a separate message.
        mvc.perform(post("/experimental/activities").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"exceptionId\":3}]"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("An activity needs a type"));
    }
}
