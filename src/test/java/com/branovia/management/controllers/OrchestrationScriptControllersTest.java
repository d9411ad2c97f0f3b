/*
 * Drives the orchestration script endpoints through MockMvc inside a full Spring Boot context, as
 * a mock user, sending a CSRF token with every upload and delete. One test takes a single script
 * through the REST lifecycle. It reads the id from the creation response, reuses it for download,
 * replace and delete, and checks each step against OrchestrationScriptService directly. The other
 * test uses the form servlets, which report validity in the JSON body rather than by status. It
 * deletes its script through the service at the end, because none of its requests removes it.
 */
package com.branovia.management.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.services.OrchestrationScriptService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** Orchestration scripts: REST upload, download, update and delete, and the upload/download servlets' forms. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class OrchestrationScriptControllersTest {

    /**
     * MockMvc dispatches requests straight into the servlet layer, so no server port is opened.
     */
    @Autowired
    private MockMvc mvc;

    /**
     * Used to check the stored state behind the HTTP responses, and to remove the script the form
     * test creates.
     */
    @Autowired
    private OrchestrationScriptService service;

    @Test
    void uploadsDownloadsUpdatesAndDeletesAScript() throws Exception {
        String created = mvc.perform(multipart("/experimental/orchestration-script")
                        .file(new MockMultipartFile("file", "first.script", "text/plain", "echo one".getBytes())).with(csrf()))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.fileName").value("first.script"))
                .andReturn().getResponse().getContentAsString();
        // The id is taken from the JSON body because the download, update and delete paths all
        // address the script by it.
        long id = new ObjectMapper().readTree(created).get("id").asLong();

        mvc.perform(get("/experimental/orchestration-script/" + id)).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"first.script\""))
                .andExpect(content().string("echo one"));

        // A multipart POST to the id path replaces both the content and the file name but keeps
        // the id, which the two service reads below confirm.
        mvc.perform(multipart("/experimental/orchestration-script/" + id)
                        .file(new MockMultipartFile("file", "second.script", "text/plain", "echo two".getBytes())).with(csrf()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(id));
        assertThat(service.read(id).getContent()).isEqualTo("echo two");
        assertThat(service.read(id).getName()).isEqualTo("second.script");

        mvc.perform(delete("/experimental/orchestration-script/" + id).with(csrf())).andExpect(status().isOk())
                .andExpect(jsonPath("$.fileName").value("second.script"));
        // Once deleted, the service returns null for the id, and the download path then answers
        // 400 rather than 404.
        assertThat(service.read(id)).isNull();
        mvc.perform(get("/experimental/orchestration-script/" + id)).andExpect(status().isBadRequest());
    }

    @Test
    void uploadAndDownloadFormsAnswerScriptsAndTheExample() throws Exception {
        // The form servlet expects a part named fileUpload, not file as the REST path does, and
        // answers with the saved script's id and a valid flag.
        String info = mvc.perform(multipart("/orchestrationScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "form.script", "text/plain", "run it".getBytes())).with(csrf()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.fileName").value("form.script")).andReturn().getResponse().getContentAsString();
        long id = new ObjectMapper().readTree(info).get("id").asLong();

        // script_id travels as a plain string request parameter; here it is the stored id written
        // out in decimal.
        mvc.perform(get("/orchestrationScriptDownload").param("download_type", "download").param("script_id", "" + id))
                .andExpect(content().string("run it"));
        // download_example needs no script_id and serves a fixed template, with an unquoted file
        // name in Content-Disposition, unlike the quoted name the REST download sets.
        mvc.perform(get("/orchestrationScriptDownload").param("download_type", "download_example"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=Example.script"))
                .andExpect(content().string("<policy name 128 bytes free text> <script> < description 512 bytes free text >"));
        // A non-numeric script_id still gets 200, with an empty body instead of an error status.
        mvc.perform(get("/orchestrationScriptDownload").param("download_type", "download").param("script_id", "x"))
                .andExpect(status().isOk()).andExpect(content().string(""));

        // An empty upload is refused only through valid=false in the body; the status stays 200.
        mvc.perform(multipart("/orchestrationScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "empty.script", "text/plain", new byte[0])).with(csrf()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.valid").value(false));
        // Removes the uploaded form script so that repeated runs against the same database do not
        // pile up rows.
        service.delete(id);
    }
}
