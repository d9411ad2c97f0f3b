/*
 * Exercises the /experimental/servers REST API as a freshly saved admin. A JSON query narrows the
 * listing to servers whose names start with a per-test prefix. Servers and tags are persisted
 * directly through the EntityManager in their own transactions. The tests then check paging and
 * sorting, reading one server, refusing bad ids and fields, and adding and removing tags in bulk.
 * A second test checks that installation filters combined with agent group-by columns still count
 * the matching server.
 */
package com.branovia.core.endpoints;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/** Endpoint servers under /experimental/servers: a JSON query page, one server's details and its tags. */
@SpringBootTest
@AutoConfigureMockMvc
class EndpointServerControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void serversArePagedByQueryReadByIdAndTagged() throws Exception {
        // The eight-character random prefix makes the $starts_with query below match only the
        // three servers made in this test.
        String p = "eps-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // Server a gets two IPs, which the details check counts; b and c get one each.
        long a = server(p + "a", "10.8.0.1", "10.8.1.1");
        long b = server(p + "b", "10.8.0.2");
        server(p + "c", "10.8.0.3");
        long tag1 = tag(p + "t1");
        long tag2 = tag(p + "t2");
        String query = "{\"name\":{\"$starts_with\":\"" + p + "\"}}";

        // Sorting by name descending gives c, b, a, so page 0 of size 2 holds c then b, while
        // total still counts all three matches.
        mvc.perform(get("/experimental/servers").with(user(admin)).param("query", query).param("sort", "name:desc")
                        .param("page", "0").param("size", "2"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.content.length()").value(2))
                .andExpect(jsonPath("$.content[0].name").value(p + "c"))
                .andExpect(jsonPath("$.content[1].name").value(p + "b"));
        // The host name is the name plus ".local", as set by server().
        mvc.perform(get("/experimental/servers/" + a).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(p + "a")).andExpect(jsonPath("$.hostName").value(p + "a.local"))
                .andExpect(jsonPath("$.ips.length()").value(2)).andExpect(jsonPath("$.powerState").value("ON"));
        // No server has id Long.MAX_VALUE, so the read is 404.
        mvc.perform(get("/experimental/servers/" + Long.MAX_VALUE).with(user(admin))).andExpect(status().isNotFound());
        // "colour" is not a field of a server, so the query is refused with 400.
        mvc.perform(get("/experimental/servers").with(user(admin)).param("query", "{\"colour\":\"red\"}"))
                .andExpect(status().isBadRequest());

        // One PATCH adds both tags to both a and b.
        mvc.perform(patch("/experimental/servers/tags").with(csrf()).with(user(admin)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"endpoints\":[" + a + "," + b + "],\"tagsToAdd\":[" + tag1 + "," + tag2 + "]}"))
                .andExpect(status().isOk());
        // Only t1 is removed and only from b; server a is untouched.
        mvc.perform(patch("/experimental/servers/tags").with(csrf()).with(user(admin)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"endpoints\":[" + b + "],\"tagsToRemove\":[" + tag1 + "]}"))
                .andExpect(status().isOk());
        // Server a keeps both tags.
        mvc.perform(get("/experimental/servers/" + a + "/tags").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2));
        // Server b is left with t2 alone.
        mvc.perform(get("/experimental/servers/" + b + "/tags").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.content[0].name").value(p + "t2"));
        // the server's tags come in the service's order: a sort is refused
        mvc.perform(get("/experimental/servers/" + a + "/tags").with(user(admin)).param("sort", "name:asc"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void agentColumnsAreCountedWhenTheQueryFiltersInstallationsWithoutNameAndVersion() throws Exception {
        // The same kind of unique prefix, so that only the one server below matches.
        String p = "eps-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        server(p + "a", "10.8.2.1");
        // Each query excludes installations by a field other than agent name and version: package
        // name, then installation name, then native installation status.
        for (String installations : new String[] {"{\"agentInstallations\":{\"$nin\":{\"packageName\":\"" + p + "pkg\"}}}",
                "{\"agentInstallations\":{\"$nin\":{\"name\":\"" + p + "agent\"}}}",
                "{\"nativeAgentInstallations\":{\"$nin\":{\"status\":\"RUNNING\"}}}"}) {
            String query = "{\"$and\":[{\"name\":{\"$starts_with\":\"" + p + "\"}}," + installations + "]}";
            // All four agent columns are grouped at once, and the one prefixed server is expected
            // to be counted each time.
            mvc.perform(get("/experimental/servers").with(user(admin)).param("query", query)
                            .param("groupBy", "agentName;agentVersion;packageName;installationStatus"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(1));
        }
    }

    /**
     * Persists a blue tag with source BRANOVIA and the current creation date, and returns its id.
     */
    private long tag(String name) {
        return tx.execute(t -> {
            Tag tag = new Tag();
            tag.setName(name);
            tag.setSource(TagSource.BRANOVIA);
            tag.setColor(TagColor.BLUE);
            tag.setCreationDate(new Date());
            em.persist(tag);
            return tag.getId();
        });
    }

    /**
     * The IPs are stored in the order given, and the host name is always the name plus ".local".
     */
    private long server(String name, String... ips) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name + ".local");
            server.setIps(Arrays.asList(ips));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return server.getId();
        });
    }
}
