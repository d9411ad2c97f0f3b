/*
 * Exercises the management-service endpoints end to end against the running application and its
 * database, with no rollback between tests, so names carry a random suffix. The main test uploads
 * a VAI so that a Tool row exists, then creates, lists, reads, updates and deletes two services
 * that point at that tool. Between the list calls it persists a server and a running vagent tied
 * to the second service, so the deployment count and the forced-delete path can be checked. A
 * second test checks that the library report prints a user's last name containing "$1" unchanged.
 * The uploaded file is removed from the packages folder in a finally block.
 */
package com.branovia.core.agentpackages.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.agents.VaiPackages;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.properties.BranoviaProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/** Management services of an uploaded tool: created, listed with their deployment counts, read, updated, deleted; a missing or taken name and deleting a deployed service unforced refused. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ManagementServiceControllerTest {

    /**
     * Base path shared by the create, list, single-read, update and delete calls.
     */
    private static final String URL = "/experimental/management-services";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @PersistenceContext
    private EntityManager em;

    @Test
    void createsListsReadsUpdatesAndDeletesServices() throws Exception {
        AppUser admin = admin();
        String toolName = "service-tool-" + UUID.randomUUID();
        String vaiName = toolName + "-1.0.vai";
        // The upload stores the VAI in the packages folder, so that folder must exist first; the
        // finally block deletes the same file name from it.
        Files.createDirectories(Path.of(branoviaProperties.getAgentPackagesPath()));
        mvc.perform(multipart("/experimental/vais").file(new MockMultipartFile("file", vaiName, null, vai(toolName, "1.0")))
                        .with(user(admin)).with(csrf()))
                .andExpect(status().isCreated());
        try {
            // The upload creates the Tool row; its id is read back by the unique tool name,
            // because the services' bodies refer to the tool by id.
            long toolId = tx.execute(t -> em.createQuery("select t.id from Tool t where t.name = :name", Long.class)
                    .setParameter("name", toolName).getSingleResult());
            // The first service carries a comment so the single read and the update can be checked
            // against it; the second has none.
            long first = create(admin, "{\"name\":\"first\",\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\",\"comment\":\"one\"}");
            long second = create(admin, "{\"name\":\"second\",\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\"}");

            // Same body without "name": a missing name is refused with 400.
            mvc.perform(post(URL).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\"}"))
                    .andExpect(status().isBadRequest());
            // A taken name fails inside the transactional executor, which rolls back and answers with no body.
            mvc.perform(post(URL).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"name\":\"first\",\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\"}"))
                    .andExpect(status().isOk()).andExpect(content().string(""));

            // Filtered by this run's tool name, so only the two services created here count; the
            // expected order puts "second" before "first", and with includeDeployedOn each entry
            // carries a count, zero before any deployment.
            mvc.perform(get(URL).with(user(admin)).param("query", "{\"managementToolName\":\"" + toolName + "\"}").param("includeDeployedOn", "true"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2))
                    .andExpect(jsonPath("$.content[0].name").value("second")).andExpect(jsonPath("$.content[0].deployedOn").value(0))
                    .andExpect(jsonPath("$.content[1].name").value("first"));
            // The single read returns the comment and the tool id given at creation.
            mvc.perform(get(URL + "/" + first).with(user(admin)))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.comment").value("one"))
                    .andExpect(jsonPath("$.managementToolId").value(toolId));

            // The update replaces the name and the comment at once; the reply already shows the
            // new name, and the following read confirms the new comment.
            mvc.perform(put(URL + "/" + first).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"name\":\"renamed\",\"managementToolId\":" + toolId + ",\"managementToolVersion\":\"1.0\",\"comment\":\"two\"}"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("renamed"));
            mvc.perform(get(URL + "/" + first).with(user(admin))).andExpect(jsonPath("$.comment").value("two"));

            // a service deployed on a server shows the count, and is deleted only when forced
            tx.executeWithoutResult(t -> {
                EndpointServer server = new EndpointServer();
                server.setName(toolName);
                server.setHostName(toolName);
                server.setIps(Collections.singletonList("10.7.5.1"));
                server.setStatus(EndpointServerStatus.OK);
                server.setPowerState(EndpointServerPowerState.ON);
                em.persist(server);
                EndpointVagent vagent = new EndpointVagent();
                vagent.setEndpointServer(server);
                vagent.setAgent(new Agent(toolName, "1.0"));
                // The id the create call returned is looked up as an AgentPackage, which ties this
                // running vagent to the second service only.
                vagent.setAgentPackage(em.find(AgentPackage.class, second));
                vagent.setStatus(EndpointVagentStatus.RUNNING);
                em.persist(vagent);
            });
            // The order is unchanged from the earlier list, so index 0 ("second") now counts one
            // deployment and index 1 ("first") still counts none.
            mvc.perform(get(URL).with(user(admin)).param("query", "{\"managementToolName\":\"" + toolName + "\"}").param("includeDeployedOn", "true"))
                    .andExpect(jsonPath("$.content[0].deployedOn").value(1)).andExpect(jsonPath("$.content[1].deployedOn").value(0));
            // Deleting a service that is still deployed, without force, answers 412 and leaves it
            // in place.
            mvc.perform(delete(URL + "/" + second).with(user(admin)).with(csrf())).andExpect(status().isPreconditionFailed());

            // The first service has no deployments, so it is deleted without the force flag.
            mvc.perform(delete(URL + "/" + first).with(user(admin)).with(csrf())).andExpect(status().isOk());
            // With force=true the deployed service is deleted too.
            mvc.perform(delete(URL + "/" + second).with(user(admin)).with(csrf()).param("force", "true")).andExpect(status().isOk());
            // The forced delete keeps the vagent row and clears its package link, so exactly one
            // vagent of this tool is left with a null package.
            Long detached = tx.execute(t -> em.createQuery("select count(v) from EndpointVagent v where v.agent.name = :tool and v.agentPackage is null", Long.class)
                    .setParameter("tool", toolName).getSingleResult());
            assertThat(detached).isEqualTo(1);
            // With both services gone, the filtered list is empty.
            mvc.perform(get(URL).with(user(admin)).param("query", "{\"managementToolName\":\"" + toolName + "\"}"))
                    .andExpect(jsonPath("$.total").value(0));
        } finally {
            Files.deleteIfExists(Path.of(branoviaProperties.getAgentPackagesPath()).resolve(vaiName));
        }
    }

    @Test
    void libraryReportNamesAUserWithADollarSign() throws Exception {
        AppUser admin = admin();
        // The stored row and the in-memory principal both get the new last name, so the report
        // sees "Ad$1min" whichever of the two it reads.
        tx.executeWithoutResult(t -> em.find(AppUser.class, admin.getId()).setLastName("Ad$1min"));
        admin.setLastName("Ad$1min");
        // The report must contain "Service Ad$1min" literally: the first name, then the last name
        // with its "$1" kept as plain text.
        mvc.perform(get("/libraryReport").with(user(admin))).andExpect(status().isOk())
                .andExpect(content().string(containsString("Service Ad$1min")));
    }

    /**
     * Posts the body, expects 201 and reads the new service's id from the JSON reply.
     */
    private long create(AppUser admin, String body) throws Exception {
        String created = mvc.perform(post(URL).with(user(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readTree(created).get("id").asLong();
    }

    private static byte[] vai(String toolName, String version) throws Exception {
        // The unique name is tool-version, and the OS family is the only extra id field.
        return VaiPackages.vai(toolName + "-" + version, toolName, version, "osFamily: \"linux\"");
    }

    /**
     * Each call persists a new enabled admin with a random username and commits it, so the
     * returned entity has its id and can be passed to user().
     */
    private AppUser admin() {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("services-" + UUID.randomUUID());
            u.setFirstName("Service");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }
}
