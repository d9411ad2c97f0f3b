/*
 * Drives the tag endpoints through MockMvc and runs the orphan tag job directly. Tags, servers,
 * users and saved filters are set up with the EntityManager inside TransactionTemplate calls, so
 * each is committed before a request reads it. Every test builds names from a short random prefix
 * and queries only that prefix, so data from other tests and runs sharing the database cannot
 * change the counts. The helpers at the end create rows and return their ids, and json() adds the
 * CSRF token and JSON content type that write requests carry.
 */
package com.branovia.core.tags;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.tags.services.OrphanTagsJob;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/** Tags through /experimental/tags, the old /rest-api tags, the CSV import and the orphan clean-up job. */
@SpringBootTest
@AutoConfigureMockMvc
class TagJobsTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private OrphanTagsJob orphanTagsJob;

    @PersistenceContext
    private EntityManager em;

    /**
     * Used only to read the id out of response bodies. The json(...) helper method below is a
     * different member, since Java keeps method and field names apart.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Test
    void experimentalTagsAreCreatedListedRenamedAndDeleted() throws Exception {
        AppUser admin = admin();
        // Eight characters of a UUID give this test's names their own prefix.
        String p = "tg-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // A created tag answers 201 with its id in the body and source BRANOVIA.
        long a = id(mvc.perform(json(post("/experimental/tags"), "{\"name\":\"" + p + "a\",\"color\":\"BLUE\"}").with(user(admin)))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.source").value("BRANOVIA")).andReturn().getResponse().getContentAsString());
        // The color may be left out.
        long b = id(mvc.perform(json(post("/experimental/tags"), "{\"name\":\"" + p + "b\"}").with(user(admin)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        // A second tag with an existing name answers 409, and an empty name answers 400.
        mvc.perform(json(post("/experimental/tags"), "{\"name\":\"" + p + "a\"}").with(user(admin))).andExpect(status().isConflict());
        mvc.perform(json(post("/experimental/tags"), "{\"name\":\"\"}").with(user(admin))).andExpect(status().isBadRequest());

        // Renames tag b and changes its color; the answer carries the new name.
        mvc.perform(json(put("/experimental/tags/" + b), "{\"name\":\"" + p + "0\",\"color\":\"GRAY\"}").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value(p + "0"));
        // Both tags match the prefix. The renamed one is expected first, in line with name order,
        // where "0" sorts before "a".
        mvc.perform(get("/experimental/tags").with(user(admin)).param("query", "{\"name\":{\"$starts_with\":\"" + p + "\"}}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.content[0].name").value(p + "0")).andExpect(jsonPath("$.content[0].color").value("GRAY"))
                .andExpect(jsonPath("$.content[1].name").value(p + "a"));

        // a tag a smart group filters on stays
        tx.executeWithoutResult(t -> em.persist(new SavedFilter().setName(p + "sg").setFilter("{\"tagName\":\"" + p + "a\"}")
                .setType(SavedFilterType.GLOBAL).setStatus(GroupStatus.READY).setCreator(em.find(AppUser.class, admin.getId()))));
        // Tag a is named in the saved filter above, so deleting it answers 412 and the tag stays.
        mvc.perform(delete("/experimental/tags/" + a).with(csrf()).with(user(admin))).andExpect(status().isPreconditionFailed());
        // Tag b, now renamed to the prefix plus 0, appears in no filter and is deleted.
        mvc.perform(delete("/experimental/tags/" + b).with(csrf()).with(user(admin))).andExpect(status().isOk());
        // Only tag a is left under the prefix.
        mvc.perform(get("/experimental/tags").with(user(admin)).param("query", "{\"name\":{\"$starts_with\":\"" + p + "\"}}"))
                .andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.content[0].id").value(a));
    }

    @Test
    void oldRestApiTagsAreCreatedReadRecolouredAndDeleted() throws Exception {
        AppUser admin = admin();
        String p = "otg-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // The old API names the color field tagColor, and it also answers 201 with the id in the
        // body.
        long a = id(mvc.perform(json(post("/rest-api/tags"), "{\"name\":\"" + p + "a\",\"tagColor\":\"BLUE\"}").with(user(admin)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        long b = id(mvc.perform(json(post("/rest-api/tags"), "{\"name\":\"" + p + "b\",\"tagColor\":\"BLUE\"}").with(user(admin)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        // A body that carries an id is refused with 400, and the next line shows the same for a
        // tagColor of ORANGE.
        mvc.perform(json(post("/rest-api/tags"), "{\"id\":3,\"name\":\"" + p + "c\"}").with(user(admin))).andExpect(status().isBadRequest());
        mvc.perform(json(post("/rest-api/tags"), "{\"name\":\"" + p + "c\",\"tagColor\":\"ORANGE\"}").with(user(admin))).andExpect(status().isBadRequest());
        // The duplicate name answers 409 even though this body has no tagColor.
        mvc.perform(json(post("/rest-api/tags"), "{\"name\":\"" + p + "a\"}").with(user(admin))).andExpect(status().isConflict());

        // The update answers 204, but the name in the body is not applied. The read below still
        // shows the prefix plus a, and only the color has changed.
        mvc.perform(json(put("/rest-api/tags/" + a), "{\"name\":\"ignored\",\"tagColor\":\"GRAY\"}").with(user(admin))).andExpect(status().isNoContent());
        // An update without tagColor is refused.
        mvc.perform(json(put("/rest-api/tags/" + a), "{\"name\":\"ignored\"}").with(user(admin))).andExpect(status().isBadRequest());
        // The body carries a url made of a fixed path followed by the tag id.
        mvc.perform(get("/rest-api/tags/" + a).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(p + "a")).andExpect(jsonPath("$.tagColor").value("GRAY"))
                .andExpect(jsonPath("$.url").value("/vmanage-server/rest/rest-api/tags/" + a));
        // The JSONPath filter picks tag b out of the full list and checks that it kept BLUE.
        mvc.perform(get("/rest-api/tags").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + b + ")].tagColor").value("BLUE"));

        mvc.perform(delete("/rest-api/tags/" + a).with(csrf()).with(user(admin))).andExpect(status().isNoContent());
        // Reading a deleted tag answers 400 rather than 404.
        mvc.perform(get("/rest-api/tags/" + a).with(user(admin))).andExpect(status().isBadRequest());
    }

    @Test
    void uploadedCsvTagsTheNamedServersAndABadRowIsRefused() throws Exception {
        AppUser admin = admin();
        String p = "imp-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // Three servers with one IP each; the third is named by no row and must end up untagged.
        long s1 = server(p + "one", "10.7.0.1");
        long s2 = server(p + "two", "10.7.0.2");
        long s3 = server(p + "three", "10.7.0.3");
        String csv = p + "web," + p + "ONE,,\n" + p + "web,,,10.7.0.2\n" + p + "db," + p + "two,,\n";
        mvc.perform(multipart("/fileUpload/tags").file(new MockMultipartFile("file", "tags.csv", "text/csv", csv.getBytes()))
                .with(csrf()).with(user(admin))).andExpect(status().isOk());
        // Hence s1 gets only web, while s2 gets both web and db.
        assertThat(tagNames(s1)).containsExactly(p + "web");
        assertThat(tagNames(s2)).containsExactlyInAnyOrder(p + "web", p + "db");
        assertThat(tagNames(s3)).isEmpty();

        // A row with only two columns makes the whole upload answer 400, and the check below shows
        // that its tag x was not created.
        mvc.perform(multipart("/fileUpload/tags").file(new MockMultipartFile("file", "tags.csv", "text/csv", (p + "x,a\n").getBytes()))
                .with(csrf()).with(user(admin))).andExpect(status().isBadRequest());
        // An empty file is refused as well.
        mvc.perform(multipart("/fileUpload/tags").file(new MockMultipartFile("file", "tags.csv", "text/csv", new byte[0]))
                .with(csrf()).with(user(admin))).andExpect(status().isBadRequest());
        mvc.perform(get("/experimental/tags").with(user(admin)).param("query", "{\"name\":\"" + p + "x\"}"))
                .andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void orphanTagsJobDeletesOldUnassignedTagsOfSourcesThatAllowNoOrphans() {
        String p = "orph-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // Two days before now; tags created then are expected to count as old, while tags created
        // now are not.
        Date old = new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        // The two old, unassigned AWS tags are the ones expected to go. Each of the other tags
        // differs from them in one way: age, assignment or source.
        long oldAws = tag(p + "old-aws", TagSource.AWS, old);
        long oldAws2 = tag(p + "old-aws2", TagSource.AWS, old);
        long newAws = tag(p + "new-aws", TagSource.AWS, new Date());
        long usedAws = tag(p + "used-aws", TagSource.AWS, old);
        long oldOwn = tag(p + "old-own", TagSource.BRANOVIA, old);
        // The server helper's own transaction joins this one under TransactionTemplate's default
        // REQUIRED propagation. The new server is therefore managed here, and its tag set is
        // committed along with it.
        tx.executeWithoutResult(t -> {
            EndpointServer server = em.find(EndpointServer.class, server(p + "srv", "10.7.1.1"));
            server.setTags(Collections.singleton(em.find(Tag.class, usedAws)));
        });

        // Called directly, so the test does not depend on any schedule.
        orphanTagsJob.deleteAllOrphanTags();

        // A new transaction gives a new persistence context, so em.find reads the state the job
        // left behind.
        tx.executeWithoutResult(t -> {
            assertThat(em.find(Tag.class, oldAws)).isNull();
            assertThat(em.find(Tag.class, oldAws2)).isNull();
            assertThat(em.find(Tag.class, newAws)).isNotNull();
            assertThat(em.find(Tag.class, usedAws)).isNotNull();
            assertThat(em.find(Tag.class, oldOwn)).isNotNull();
        });
    }

    /**
     * Reads the tag names inside a transaction, so the server's tag collection is loaded while the
     * entity is still managed.
     */
    private Set<String> tagNames(long serverId) {
        return tx.execute(t -> em.find(EndpointServer.class, serverId).getTags().stream().map(Tag::getName).collect(Collectors.toSet()));
    }

    /**
     * Persists a tag with the given source and creation date and a fixed ORANGE color, and returns
     * its generated id.
     */
    private long tag(String name, TagSource source, Date created) {
        return tx.execute(t -> {
            Tag tag = new Tag();
            tag.setName(name);
            tag.setSource(source);
            tag.setColor(TagColor.ORANGE);
            tag.setCreationDate(created);
            em.persist(tag);
            return tag.getId();
        });
    }

    /**
     * Persists a server with status OK, an unknown power state, a host name of the name plus
     * .local and exactly one IP, and returns its id.
     */
    private long server(String name, String ip) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name + ".local");
            server.setIps(Collections.singletonList(ip));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.UNKNOWN);
            em.persist(server);
            return server.getId();
        });
    }

    /**
     * Reads the id field of a JSON body as a long.
     */
    private long id(String body) throws Exception {
        return json.readTree(body).get("id").asLong();
    }

    /**
     * Static, so it can wrap any request builder. It adds the CSRF token, JSON content type and
     * body, and the caller adds the user.
     */
    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Creates a new admin on every call, with a random username so calls never clash. No
     * permissions are set, so these tests rely on the admin flag alone.
     */
    private AppUser admin() {
        return tx.execute(t -> {
            AppUser user = new AppUser();
            user.setUsername("tag-admin-" + UUID.randomUUID());
            user.setFirstName("Tag");
            user.setLastName("Admin");
            user.setAdmin(true);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
    }
}
