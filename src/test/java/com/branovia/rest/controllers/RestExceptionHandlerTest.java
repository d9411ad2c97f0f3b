/*
 * Sends requests as a mock user and checks the status code and JSON body produced for three kinds
 * of failure: an entity that does not exist (404 with the exception's message), a parameter that
 * cannot be converted (400 whose body names the bad value), and an unexpected failure (500 with
 * only the localized generic text).
 */
package com.branovia.rest.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.localization.services.Messages;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** Errors thrown while a REST controller of the started server serves a request reach the client as ErrorDto JSON. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class RestExceptionHandlerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void entityNotFoundAnswers404WithTheExceptionMessage() throws Exception {
        // A widget name that does not exist answers 404, and the exception's own text is the
        // message.
        mvc.perform(get("/experimental/metadata/widgets").param("name", "no-such-widget"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("no-such-widget widget doesn't exist"));
    }

    @Test
    void badParameterTypeAnswers400WithTheConversionMessage() throws Exception {
        // "maybe" cannot be converted to the boolean parameter, so the request answers 400.
        String body = mvc.perform(get("/experimental/os").param("getUnsupportedOS", "maybe"))
                .andExpect(status().isBadRequest())
                .andReturn().getResponse().getContentAsString();
        Assertions.assertThat(body).contains("maybe");
    }

    @Test
    void unexpectedFailureAnswers500WithTheGenericTextOnly() throws Exception {
        String generic = Messages.message("service_internal_server_error");
        // Checking that the text is not empty keeps the later equality check from passing
        // trivially on two empty strings.
        Assertions.assertThat(generic).isNotEmpty();
        // a missing required parameter is none of the client errors the handler knows
        mvc.perform(get("/experimental/metadata/widgets"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value(generic));
    }
}
