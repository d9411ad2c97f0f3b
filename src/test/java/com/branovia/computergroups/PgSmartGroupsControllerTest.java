/*
 * Exercises the patch-governance computer-group endpoints through MockMvc, with users and endpoint
 * servers persisted directly via the EntityManager inside TransactionTemplate calls. Each test
 * prefixes its group and server names with a random tag, so duplicate-name checks and name-based
 * queries touch only its own data. Helpers build the body of a global, for-patching group filtered
 * on server name, POST it with CSRF and read back its id. Others create a server with its
 * PgComputer, rename a server, and list the saved-filter ids among a server's groups. The events
 * test drives the import jobs, the property matcher and the endpoint events job against those
 * servers.
 */
package com.branovia.computergroups;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.computergroups.events.ComputerGroupsForEndpointServerEventsJob;
import com.branovia.computergroups.services.SmartGroupEndpointMatcher;
import com.branovia.computergroups.services.SmartGroupPropertyMatcher;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Smart groups under /experimental/patch-governance: created from filters, read, listed, renamed,
 * deleted; which users a smart group scopes; the group import actions and the endpoint events job.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PgSmartGroupsControllerTest {

    /**
     * Base path shared by the create, read, update, delete, compare and filters requests.
     */
    private static final String GROUPS = "/experimental/patch-governance/computer-groups";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private PgComputerService pgComputerService;

    @Autowired
    private ComputerGroupsForEndpointServerEventsJob eventsJob;

    @Autowired
    private SmartGroupPropertyMatcher propertyMatcher;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private UserLoginTemplate loginTemplate;

    @PersistenceContext
    private EntityManager em;

    /**
     * Used only to read ids and fields out of response bodies.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Test
    void smartGroupsAreCreatedReadListedRenamedAndDeleted() throws Exception {
        AppUser admin = appUser(true);
        // Eight hex characters of a random UUID keep the names unique across runs against a shared
        // database.
        String p = "pgsg-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        long a = create(admin, p + "a", "web*");
        long b = create(admin, p + "b", "db*");
        // p + "A" differs from the existing p + "a" only in case, yet it is refused, so the
        // duplicate check on create ignores case.
        mvc.perform(json(post(GROUPS), group(p + "A", "x*")).with(user(admin))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Computer group with this name already exists"));
        // A blank name is refused.
        mvc.perform(json(post(GROUPS), group(" ", "x*")).with(user(admin))).andExpect(status().isBadRequest());

        // Filter values are a list of lists, so the single pattern sits at values[0][0]; createdBy
        // is the admin who posted.
        mvc.perform(get(GROUPS + "/" + a).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(p + "a")).andExpect(jsonPath("$.type").value("GLOBAL"))
                .andExpect(jsonPath("$.filters[0].key").value("name")).andExpect(jsonPath("$.filters[0].values[0][0]").value("web*"))
                .andExpect(jsonPath("$.createdBy.username").value(admin.getUsername()));
        // The list is searched by id because groups from other tests may be present.
        mvc.perform(get(GROUPS).with(user(admin)).param("fetchEpStatus", "false")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + a + ")].name").value(p + "a"))
                .andExpect(jsonPath("$[?(@.id == " + b + ")].name").value(p + "b"));

        // PUT replaces both the name and the filter pattern.
        mvc.perform(json(put(GROUPS + "/" + b), group(p + "b2", "db2*")).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(p + "b2")).andExpect(jsonPath("$.filters[0].values[0][0]").value("db2*"));
        // Renaming b to a's name is refused, with a message worded differently from the one on
        // create.
        mvc.perform(json(put(GROUPS + "/" + b), group(p + "a", "db*")).with(user(admin))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Group with this name already exists"));

        // The GET loop below retries up to 100 times, 100 ms apart (about 10 s), until the group
        // answers 404.
        mvc.perform(delete(GROUPS + "/" + a).with(csrf()).with(user(admin))).andExpect(status().isOk());
        // a group for patching goes once its computer group is deleted
        for (int i = 0; i < 100 && mvc.perform(get(GROUPS + "/" + a).with(user(admin))).andReturn().getResponse().getStatus() != 404; i++) {
            Thread.sleep(100);
        }
        mvc.perform(get(GROUPS + "/" + a).with(user(admin))).andExpect(status().isNotFound());
        // Deleting an already deleted group also gives 404.
        mvc.perform(delete(GROUPS + "/" + a).with(csrf()).with(user(admin))).andExpect(status().isNotFound());
    }

    @Test
    void aSmartGroupForPatchingHasItsInternalGroup() throws Exception {
        AppUser admin = appUser(true);
        String p = "pgfp-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        long patching = create(admin, p + "a", "web*");
        // The same body with forPatching switched to false; its response then holds an empty
        // computerGroups array.
        String other = mvc.perform(json(post(GROUPS), group(p + "b", "db*").replace("\"forPatching\":true", "\"forPatching\":false"))
                .with(user(admin))).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        assertThat(json.readTree(other).get("computerGroups")).isEmpty();
        // The saved filter's computer groups are read inside a transaction and rendered as "source
        // name"; a for-patching group must have exactly one INTERNAL group named like itself.
        List<String> groups = tx.execute(t -> em.find(SavedFilter.class, patching).getComputerGroups().stream()
                .map(cg -> cg.getSource() + " " + cg.getName()).collect(Collectors.toList()));
        assertThat(groups).containsExactly("INTERNAL " + p + "a");
    }

    @Test
    void usedByNamesTheScopedUsersAsJsonAndInTheCsvReport() throws Exception {
        AppUser admin = appUser(true);
        AppUser scoped = appUser(false);
        String p = "pgub-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        long a = create(admin, p + "a", "web*");
        long b = create(admin, p + "b", "db*");
        // Scoping the non-admin user to group a by name through the users API answers 204.
        mvc.perform(json(post("/v1/users/" + scoped.getId() + "/scopes"), "{\"name\":\"" + p + "a\"}").with(user(admin)))
                .andExpect(status().isNoContent());

        // sgIds is a comma-separated id list: a is scoped by the user, b by no one, so its
        // usersServiceScope is empty.
        mvc.perform(get("/experimental/patch-governance/smart-group-used-by").with(user(admin)).param("sgIds", a + "," + b))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[?(@.id == " + a + ")].usersServiceScope[0].name").value(scoped.getUsername()))
                .andExpect(jsonPath("$[?(@.id == " + b + ")].usersServiceScope.length()").value(0));
        // A non-numeric id is a bad request.
        mvc.perform(get("/experimental/patch-governance/smart-group-used-by").with(user(admin)).param("sgIds", "x"))
                .andExpect(status().isBadRequest());
        // The report takes a JSON query; $starts_with on the prefix selects both groups, giving
        // one line with scope count 1 and one with 0.
        String csv = mvc.perform(get("/experimental/patch-governance/smart-group-used-by/report").with(user(admin))
                        .param("query", "{\"name\":{\"$starts_with\":\"" + p + "\"}}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(csv).contains(p + "a").contains(p + "b").contains("Server Scope,1;").contains("Server Scope,0;");
    }

    @Test
    void importActionAndEndpointEventsJobPutComputersInTheSmartGroupsTheirServersMatch() throws Exception {
        AppUser admin = appUser(true);
        String p = "pgev-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // The name pattern p + "web" has no wildcard, yet the assertions below expect s1 (p +
        // "web1") in the group and s2 (p + "db1") outside it.
        long g = create(admin, p + "g", p + "web");
        long s1 = serverWithComputer(p + "web1");
        long s2 = serverWithComputer(p + "db1");

        mvc.perform(get("/experimental/patch-governance/jobs/import-smart-groups/run").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("Import smart groups job running"));
        mvc.perform(get("/experimental/patch-governance/jobs/import-computer-groups/run").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("Import computer groups job running"));
        assertThat(smartGroupsOfComputer(s1)).contains(g);
        assertThat(smartGroupsOfComputer(s2)).doesNotContain(g);
        // After the import, group g holds exactly one computer group.
        mvc.perform(get(GROUPS + "/" + g).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.computerGroups.length()").value(1));

        // a new server that matches no smart group (the job checks every smart group for a new one) keeps its default group
        long s3 = serverWithComputer(p.replace("pgev", "pgmx") + "mail1");
        EndpointServer mail = tx.execute(t -> em.find(EndpointServer.class, s3));
        // Matching runs as admin through invokeSecured: the matcher built for s3 alone computes
        // its groups, and updateComputerGroups writes them to s3's computer.
        loginTemplate.invokeSecured(() -> pgComputerService.updateComputerGroups(new SmartGroupEndpointMatcher(endpointServerService,
                List.of(s3)).matchByEndpoint(mail, propertyMatcher.matchToGroups(null)), mail), admin);
        // Joins the computer's group links to their group names; only the default internal group
        // may remain.
        List<String> groups = tx.execute(t -> em.createQuery("select s.group.name from PgComputer c join c.groups s where c.endpointServer.id = :id",
                String.class).setParameter("id", s3).getResultList());
        assertThat(groups).containsExactly(ComputerGroup.DEFAULT_INTERNAL_GROUP_NAME);

        // renamed servers move in and out of the group when the events job runs
        rename(s1, p + "old1");
        rename(s2, p + "web2");
        // the job's own schedule may take the events first: run it until both have moved
        for (int i = 0; i < 50 && (smartGroupsOfComputer(s1).contains(g) || !smartGroupsOfComputer(s2).contains(g)); i++) {
            eventsJob.run();
            Thread.sleep(200);
        }
        assertThat(smartGroupsOfComputer(s1)).doesNotContain(g);
        assertThat(smartGroupsOfComputer(s2)).contains(g);

        // the servers a filter takes that the group leaves out, and the filters a group can be written with
        mvc.perform(json(post(GROUPS + "/compare"), "{\"query1\":[{\"key\":\"name\",\"values\":[[\"" + p + "\"]]}],"
                        + "\"name2\":\"" + p + "g\",\"query2\":[]}").with(user(admin)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.content[0].name").value(p + "old1"));
        // With writableOnly=true the name filter must be offered and no entry may be marked
        // readOnly.
        mvc.perform(get(GROUPS + "/filters").with(user(admin)).param("writableOnly", "true")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.key == 'name')]").isNotEmpty()).andExpect(jsonPath("$[?(@.readOnly == true)]").isEmpty());
    }

    /**
     * The server is persisted and its id returned in one transaction; its PgComputer is created in
     * a second one on a freshly loaded entity.
     */
    private long serverWithComputer(String name) {
        long id = tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name);
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return server.getId();
        });
        tx.executeWithoutResult(t -> pgComputerService.createPgComputer(em.find(EndpointServer.class, id), true));
        return id;
    }

    private void rename(long serverId, String name) {
        // The entity is managed inside the transaction, so the new name is written on commit
        // without an explicit save.
        tx.executeWithoutResult(t -> em.find(EndpointServer.class, serverId).setName(name));
    }

    private List<Long> smartGroupsOfComputer(long serverId) {
        // getSingleResult requires exactly one PgComputer for the server; links without a saved
        // filter are dropped, so only smart-group ids remain.
        return tx.execute(t -> em.createQuery("select c from PgComputer c where c.endpointServer.id = :id", PgComputer.class)
                .setParameter("id", serverId).getSingleResult().getGroups().stream()
                .filter(cg -> cg.getSavedFilter() != null).map(cg -> cg.getSavedFilter().getId()).collect(Collectors.toList()));
    }

    private long create(AppUser admin, String name, String pattern) throws Exception {
        String body = mvc.perform(json(post(GROUPS), group(name, pattern)).with(user(admin)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).get("id").asLong();
    }

    /**
     * Name and pattern are put into the JSON text as they are, so they must not contain quotes or
     * backslashes.
     */
    private static String group(String name, String namePattern) {
        return "{\"name\":\"" + name + "\",\"type\":\"GLOBAL\",\"forPatching\":true,"
                + "\"filters\":[{\"key\":\"name\",\"values\":[[\"" + namePattern + "\"]]}]}";
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        // Every JSON request also gets a CSRF token, as the security setup requires for POST and
        // PUT.
        return request.with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * The random username gives each call a fresh user; the flag chooses both the name prefix and
     * admin rights, and the returned entity is used as principal through user(...).
     */
    private AppUser appUser(boolean admin) {
        return tx.execute(t -> {
            AppUser user = new AppUser();
            user.setUsername((admin ? "pg-admin-" : "pg-user-") + UUID.randomUUID());
            user.setFirstName("Smart");
            user.setLastName("Group");
            user.setAdmin(admin);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
    }
}
