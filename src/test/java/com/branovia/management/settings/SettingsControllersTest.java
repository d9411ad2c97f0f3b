/*
 * Calls two controller endpoints through MockMvc with the request post-processor from
 * `SignedInUsers`, rebuilt before each test. POSTs add a CSRF token with `csrf()`. The
 * common-settings test depends on call order: each read checks the value the previous post wrote.
 * The final read after the refused post shows that the stored value survived.
 */
package com.branovia.management.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** /experimental/common-settings keeps its properties; /experimental/app-settings reports the server's settings. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class SettingsControllersTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    private RequestPostProcessor user;

    @BeforeEach
    void signIn() {
        user = admin();
    }

    /** An administrator of the application, as the services read the logged-in user. */
    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    /**
     * Posts one property in the list form the endpoint takes. The value is pasted into the JSON as
     * is, so callers pass only plain words like true or false.
     */
    private void postCompliance(String value) throws Exception {
        mvc.perform(post("/experimental/common-settings").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"properties\":[{\"name\":\"USE_REQUESTED_COMPLIANCE\",\"value\":\"" + value + "\"}]}"))
                .andExpect(status().isOk());
    }

    @Test
    void commonSettingsAreStoredAndUpdatedAndAnUnknownPropertyIsRefused() throws Exception {
        postCompliance("false");
        // Index 0 is asserted to be `USE_REQUESTED_COMPLIANCE`, so the response is expected to
        // list this property first.
        mvc.perform(get("/experimental/common-settings").with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$.properties[0].name").value("USE_REQUESTED_COMPLIANCE"))
                .andExpect(jsonPath("$.properties[0].value").value("false"));
        postCompliance("true");
        mvc.perform(get("/experimental/common-settings").with(user))
                .andExpect(jsonPath("$.properties[0].value").value("true"));

        // For an unknown name, only a status other than 200 is required; the exact error code is
        // left open.
        mvc.perform(post("/experimental/common-settings").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"properties\":[{\"name\":\"NO_SUCH_SETTING\",\"value\":\"1\"}]}"))
                .andExpect(result -> assertThat(result.getResponse().getStatus()).isNotEqualTo(200));
        // Still true: the refused post changed nothing.
        mvc.perform(get("/experimental/common-settings").with(user))
                .andExpect(jsonPath("$.properties[0].value").value("true"));
    }

    @Test
    void appSettingsReportVersionAndFlags() throws Exception {
        // Only the field types are checked, since the values come from the running installation.
        mvc.perform(get("/experimental/app-settings").with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$.appVersion").isNotEmpty())
                .andExpect(jsonPath("$.slaEndPeriodDays").isNumber())
                .andExpect(jsonPath("$.logEmailsExist").isBoolean());
    }
}
