/*
 * An Active Directory discovery source is created through the REST API and then deleted, against
 * an in-memory LDAP directory holding one bind account and two computer entries. After the source
 * is accepted, a second create with the same body is refused. The test then polls the endpoint
 * service until both computers are stored as endpoints, finds the source's id in the list, deletes
 * it and checks that the list no longer names it. Every name carries the per-run suffix, so rows
 * left by other runs never match.
 */
package com.branovia.management.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.ldap.InMemoryActiveDirectory;
import com.branovia.model.EndpointServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * An Active Directory discovery source made through the REST API discovers the computers of a
 * directory on loopback (UnboundID in-memory) and stores them as endpoints; the sources are listed,
 * a second source with the same name is refused, and deleting a source removes it from the list.
 */
@SpringBootTest
@AutoConfigureMockMvc
class DiscoverySourcesTest {

    /**
     * The current nanoTime in base 36 gives a short lowercase suffix that differs between runs, so
     * the account, computer and source names of this run are new to the database.
     */
    private final String run = Long.toString(System.nanoTime(), 36);
    private final String account = "discovery-" + run;
    private final List<String> computers = List.of("ad-web-" + run, "ad-db-" + run);

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /** An administrator of the application, as the services read the logged-in user. */
    private RequestPostProcessor admin() {
        return SignedInUsers.admin(tx, em);
    }

    @Test
    void activeDirectorySourceDiscoversComputersAsEndpoints() throws Exception {
        RequestPostProcessor admin = admin();
        try (InMemoryActiveDirectory directory = new InMemoryActiveDirectory()) {
            directory.addUser(account, "s3cret", "Discovery", "Account");
            // A counter appended after the run suffix gives each computer its own objectGUID: the
            // first entry gets "guid-" + run + "1" and the second gets "guid-" + run + "2".
            int guid = 1;
            for (String name : computers) {
                String dn = "cn=" + name + "," + InMemoryActiveDirectory.BASE_DN;
                directory.add("dn: " + dn, "objectClass: computer", "cn: " + name, "name: " + name, "distinguishedName: " + dn,
                        "dNSHostName: " + name + ".branovia.test", "operatingSystem: Windows Server 2019 Datacenter",
                        "objectGUID: guid-" + run + guid++, "modifyTimeStamp: 20261201000000.0Z");
            }

            String name = "ad-source-" + run;
            String source = "{\"name\":\"" + name + "\",\"hostname\":\"127.0.0.1\",\"domain\":\"" + InMemoryActiveDirectory.DOMAIN + "\",\"port\":"
                    + directory.getPort() + ",\"username\":\"" + account + "\",\"password\":\"s3cret\",\"ssl\":false,"
                    + "\"sslTrustAll\":false,\"baseDn\":\"" + InMemoryActiveDirectory.BASE_DN + "\",\"query\":\"(objectClass=computer)\"}";
            // The same JSON body is posted twice: the first post must answer 201 and echo the
            // name, and the second must answer 400 because a source of that name now exists.
            mvc.perform(post("/discovery-sources/v1/active-directory").with(admin).contentType(MediaType.APPLICATION_JSON).content(source))
                    .andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name));
            mvc.perform(post("/discovery-sources/v1/active-directory").with(admin).contentType(MediaType.APPLICATION_JSON).content(source))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("A discovery source named " + name + " already exists"));

            List<String> discovered = List.of();
            // Discovery runs outside the request, so the loop polls up to 60 times at 500 ms
            // (about 30 seconds) and stops as soon as both computer names have matching endpoints.
            for (int i = 0; i < 60 && discovered.size() < 2; i++) {
                Thread.sleep(500);
                discovered = computers.stream().flatMap(host -> endpointServerService.findMatchByName(host).stream())
                        .map(EndpointServer::getName).collect(Collectors.toList());
            }
            // The stored names are compared in lower case. The expected names are already
            // lowercase because Long.toString with radix 36 yields lowercase digits.
            assertThat(discovered).extracting(String::toLowerCase).containsExactlyInAnyOrderElementsOf(computers);

            JsonNode page = mapper.readTree(mvc.perform(get("/discovery-sources/v1").with(admin)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString());
            // findParents returns every JSON object that has a "name" field, wherever it sits in
            // the page, and the filter keeps the one for this run's source; orElseThrow fails the
            // test if it is not listed.
            JsonNode listed = page.findParents("name").stream().filter(n -> name.equals(n.get("name").asText())).findFirst().orElseThrow();
            assertThat(listed.get("type").asText()).isEqualTo("AD");
            long id = listed.get("id").asLong();
            // Deleting by the listed id must answer 200, and the whole list body must then lack
            // the source's name.
            mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
            assertThat(mvc.perform(get("/discovery-sources/v1").with(admin)).andReturn().getResponse().getContentAsString()).doesNotContain(name);
        }
    }
}
