/*
 * Tests AWS discovery end to end against an AwsStandIn server on the port of the aws.endpoint
 * property, seeding accounts and EC2 instances in it before any discovery runs. The first test
 * goes through the REST API and polls the database until the background discovery has stored the
 * endpoints. The second stores the source itself, switches on fetchAwsOrganizationMembers in the
 * unproxied properties bean, and runs monitor passes on the test thread, so each pass can be
 * asserted right after it. A per-run suffix keeps names, keys and instance ids apart from other
 * runs, and finally blocks stop the server, delete the source and restore the property.
 */
package com.branovia.management.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.model.AccountScope;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.PushAccountType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.aws.AwsStandIn;

/**
 * An AWS discovery source made through the REST API finds the EC2 instances of every region of its
 * account through the SDK (pointed at the AWS stand-in on loopback) and stores them as endpoints
 * with the tags it is told to import and the public account named as their key pair.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AwsDiscoveryTest {

    /**
     * A base-36 suffix from the nanosecond clock, appended to every name, key and instance id so
     * that runs sharing one database do not collide.
     */
    private final String run = Long.toString(System.nanoTime(), 36);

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
    @Autowired
    private SecureStringService secureStrings;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private DiscoverySourceService discoverySourceService;
    @Autowired
    private AsyncContext asyncContext;
    /**
     * The SDK is pointed at this URI, so the AwsStandIn must listen on its port for discovery to
     * reach it.
     */
    @Value("${aws.endpoint}")
    private URI endpoint;

    /**
     * Builds the JSON body by concatenation, so the values must not contain quotes; every body
     * asks for SPECIFIC import of only the env and owner tag keys.
     */
    private static String source(String name, String accessKey, String secretKey) {
        return "{\"name\":\"" + name + "\",\"accessKey\":\"" + accessKey + "\",\"secretKey\":\"" + secretKey
                + "\",\"importTags\":\"SPECIFIC\",\"specificTags\":\"env, owner\"}";
    }

    /** The AWS tags of the stored endpoint of an instance, by name ("key=value"). */
    private Set<String> tags(String instanceId) {
        // Runs in a transaction because the endpoint's tags load lazily and must be read before
        // the session closes; an endpoint not stored yet gives an empty set, which the polling
        // loop treats as not found.
        return tx.execute(t -> {
            EndpointServer endpoint = endpointServerService.readByInstanceUuid(instanceId);
            return endpoint == null ? Set.of() : endpoint.getTags().stream().map(Tag::getName).collect(Collectors.toSet());
        });
    }

    @Test
    void awsSourceDiscoversTheInstancesOfEveryRegionWithTheirTags() throws Exception {
        // SignedInUsers.admin uses tx and em to set up its user, so it is built once and reused
        // for every request of the test.
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // Upper-cased to match the all-capitals form of an access key id.
        String accessKey = "AKIA" + run.toUpperCase();
        String web = "i-0web" + run;
        String db = "i-0db" + run;
        AwsStandIn aws = new AwsStandIn(endpoint.getPort());
        Long id = null;
        try {
            // Registers the account that owns this access key and secret; the source's requests
            // are checked against them, as the wrong-secret test-connection shows.
            aws.addAccount("111122223333", accessKey, "secret-" + run, "ACTIVE");
            // the public account named as the instance's key pair becomes the endpoint's account
            tx.executeWithoutResult(t -> em.persist(new Credentials().setAccountName("aws-key-" + run).setUserName("ec2-user")
                    .setAccountType(PushAccountType.LINUX).setScope(AccountScope.PUBLIC).setPassword(secureStrings.secure("key-secret"))));
            // The web instance carries env, team and an aws:-prefixed tag; since only env and
            // owner are asked for, env=prod alone must remain.
            aws.addInstance("111122223333", "us-east-1", web, "running", null, "10.0.0.5", "203.0.113.5", "aws-key-" + run,
                    Map.of("Name", "aws-web-" + run, "env", "prod", "team", "ops", "aws:cloudformation:stack-name", "web"));
            // The db instance has an empty env value, so env must be dropped there and only
            // owner=dba kept; it has no public address and no key pair name.
            aws.addInstance("111122223333", "eu-west-1", db, "stopped", "windows", "10.1.0.7", null, null,
                    Map.of("Name", "aws-db-" + run, "owner", "dba", "env", ""));

            // test-connection checks the credentials without storing a source, and a wrong secret
            // must come back as 400.
            mvc.perform(patch("/discovery-sources/v1/aws/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source("x", accessKey, "secret-" + run))).andExpect(status().isOk());
            mvc.perform(patch("/discovery-sources/v1/aws/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source("x", accessKey, "wrong-secret"))).andExpect(status().isBadRequest());

            String name = "aws-source-" + run;
            mvc.perform(post("/discovery-sources/v1/aws").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source(name, accessKey, "secret-" + run))).andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name));
            // A second source with the same access key is refused even under a new name, and the
            // message names the source that already exists.
            mvc.perform(post("/discovery-sources/v1/aws").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source(name + "-again", accessKey, "secret-" + run)))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("The AWS source " + name + " already exists"));

            // Discovery runs in the background after creation, so this waits at most 60 × 500 ms,
            // 30 seconds, until both instances have stored tags.
            for (int i = 0; i < 60 && (tags(web).isEmpty() || tags(db).isEmpty()); i++) {
                Thread.sleep(500);
            }
            // only the asked keys with a value are imported, as key=value
            assertThat(tags(web)).containsExactly("env=prod");
            assertThat(tags(db)).containsExactly("owner=dba");
            EndpointServer webEndpoint = endpointServerService.readByInstanceUuid(web);
            assertThat(webEndpoint.getName()).isEqualTo("aws-web-" + run);
            assertThat(webEndpoint.getAwsRegion()).isEqualTo("us-east-1");
            assertThat(webEndpoint.getAwsAccountId()).isEqualTo("111122223333");
            // The public address comes first, then the private one.
            assertThat(webEndpoint.getIps()).containsExactly("203.0.113.5", "10.0.0.5");
            // The running instance maps to ON and, below, the stopped one to OFF.
            assertThat(webEndpoint.getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            // Read in a transaction because the credentials association is lazy; the user name
            // shows that the public account matched by key pair name was linked.
            String account = tx.execute(t -> endpointServerService.readByInstanceUuid(web).getCredentials().getUserName());
            assertThat(account).isEqualTo("ec2-user");
            EndpointServer dbEndpoint = endpointServerService.readByInstanceUuid(db);
            assertThat(dbEndpoint.getAwsRegion()).isEqualTo("eu-west-1");
            assertThat(dbEndpoint.getPowerState()).isEqualTo(EndpointServerPowerState.OFF);

            JsonNode page = mapper.readTree(mvc.perform(get("/discovery-sources/v1").with(admin)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString());
            // The source's id is looked up by name in the listing; findParents collects every
            // object with a name field wherever it is nested in the response.
            id = page.findParents("name").stream().filter(n -> name.equals(n.get("name").asText())).findFirst().orElseThrow().get("id").asLong();
        } finally {
            // id stays null if the test failed before the lookup, and then no delete is sent; the
            // server is stopped either way.
            if (id != null) {
                mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
            }
            aws.stop();
        }
    }

    /**
     * With organization members fetched, the instances of the active member accounts are found
     * through the role assumed in each (the accounts listed over two pages, a suspended one left
     * out) and stored with their account and imported tag; at the next pass an instance that is gone
     * is removed and the others keep their tag.
     */
    @Test
    void organizationMembersAreDiscoveredThroughTheirRoleAndGoneInstancesRemoved() throws Exception {
        // Builds a twelve-digit management account id: "21", nine digits from the suffix's hash,
        // then "1"; for example a remainder of 42 gives "21" + "000000042" + "1" = "210000000421".
        // Math.abs keeps a negative remainder from adding a minus sign.
        String management = String.format("21%09d1", Math.abs(run.hashCode() % 1_000_000_000));
        // The members keep the first eleven digits and change only the last, so they end in 2, 3
        // and 4 while the management account ends in 1.
        String[] accounts = {management, management.substring(0, 11) + "2", management.substring(0, 11) + "3", management.substring(0, 11) + "4"};
        // Index 2 is suspended, and its instance must not be discovered.
        String[] statuses = {"ACTIVE", "ACTIVE", "SUSPENDED", "ACTIVE"};
        AwsStandIn aws = new AwsStandIn(endpoint.getPort());
        // The properties bean may be an AOP proxy, so its target object is taken to set the field
        // by reflection.
        Object properties = AopTestUtils.getUltimateTargetObject(branoviaProperties);
        // The source is stored through the entity manager instead of the REST API, and the test
        // drives its monitor itself below.
        Long id = tx.execute(t -> {
            AmazonDiscoverySource source = new AmazonDiscoverySource("aws-org-" + run).setAccessKey("AKIAORG" + run.toUpperCase())
                    .setSecretKey(secureStrings.secure("org-secret")).setTagsImportStrategy(TagsImportStrategy.SPECIFIC).setSpecificImportedTags("env");
            em.persist(source);
            return source.getId();
        });
        // Switches member fetching on for this test only; the finally block switches it off again
        // because the context, and this bean, are shared with other tests.
        ReflectionTestUtils.setField(properties, "fetchAwsOrganizationMembers", true);
        try {
            for (int i = 0; i < accounts.length; i++) {
                // Only the management account at index 0 gets the source's key and secret; the
                // members have keys of their own, which the source is never given.
                aws.addAccount(accounts[i], i == 0 ? "AKIAORG" + run.toUpperCase() : "AKIAMEMBER" + i + run.toUpperCase(), i == 0 ? "org-secret" : "x", statuses[i]);
                // Each account gets one running instance in eu-west-1 whose id ends with the
                // account's index, so the loop below can check every account by index.
                aws.addInstance(accounts[i], "eu-west-1", "i-0org" + i + run, "running", null, "10.9.0." + i, null, null, Map.of("Name", "org-" + i + "-" + run, "env", "prod"));
            }
            // The scheduler builds the monitor for the stored source; init with an empty callback,
            // then startMonitor, runs the first pass on this thread as the system user.
            DiscoverySourceMonitor<?> monitor = monitoringScheduler.getMonitorInstance(discoverySourceService.readById(id));
            asyncContext.runAsSystemUser(() -> {
                monitor.init(() -> { });
                monitor.startMonitor();
            });
            // Index 2, the suspended account, must have no endpoint, and each other instance must
            // be stored with its own account id.
            for (int i = 0; i < accounts.length; i++) {
                EndpointServer found = endpointServerService.readByInstanceUuid("i-0org" + i + run);
                if (i == 2) {
                    assertThat(found).isNull();
                } else {
                    assertThat(found.getAwsAccountId()).isEqualTo(accounts[i]);
                }
            }

            // Removing one instance and running one more pass checks that endpoints of instances
            // no longer listed are deleted while the others keep their imported tag.
            aws.removeInstance("i-0org1" + run);
            asyncContext.runAsSystemUser(monitor::doMonitor);
            assertThat(endpointServerService.readByInstanceUuid("i-0org1" + run)).isNull();
            assertThat(tags("i-0org3" + run)).containsExactly("env=prod");
        } finally {
            // Restored before the delete, so a failing delete cannot leave the property switched
            // on.
            ReflectionTestUtils.setField(properties, "fetchAwsOrganizationMembers", false);
            aws.stop();
            mvc.perform(delete("/discovery-sources/v1/" + id).with(SignedInUsers.admin(tx, em))).andExpect(status().isOk());
        }
    }
}
