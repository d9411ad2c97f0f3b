/*
 * Tests both kinds of Azure discovery source against an AzureStandIn server on the port of
 * azure.management.url, seeding tenants, subscriptions and VMs before each source exists. The REST
 * tests check test-connection with good and bad input, creation, and duplicate refusal, then poll
 * until the background discovery has stored the endpoints. The last test persists a source itself
 * and runs the monitor passes on the test thread, so each pass's effect is asserted right after
 * it. Endpoints are read in transactions that load their lazy tags and addresses first, and every
 * test stops the server and deletes its source by name in a finally block.
 */
package com.branovia.management.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.services.TagService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.azure.AzureStandIn;

/**
 * Azure discovery sources made through the REST API, one per kind: the resource manager source
 * finds the VMs (and the VMs of scale sets of the discovered type) of its subscription's resource
 * groups, the service management source the VMs of the cloud services of its subscription; both
 * through the Azure stand-in on loopback, storing them as endpoints tagged with the subscription.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AzureDiscoveryTest {

    /**
     * A per-run suffix keeping tenants, subscriptions, resource groups and source names unique
     * across runs that share one database.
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
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private DiscoverySourceService discoverySourceService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TagService tagService;
    /**
     * The Azure clients are pointed at this URL, so the AzureStandIn must listen on its port.
     */
    @Value("${azure.management.url}")
    private URI azureUrl;

    /** The stored endpoint of an instance UUID, read with its tags and addresses. */
    private EndpointServer endpoint(String instanceUuid) {
        return tx.execute(t -> {
            EndpointServer endpoint = endpointServerService.readByInstanceUuid(instanceUuid);
            if (endpoint != null) {
                // Calling size() loads the lazy collections while the transaction is open, so
                // callers can read tags and addresses after it has closed.
                endpoint.getTags().size();
                endpoint.getIps().size();
            }
            return endpoint;
        });
    }

    /**
     * Polls at most 60 × 500 ms, 30 seconds, until every given instance id has a stored endpoint;
     * on timeout it returns without error and leaves the assertions that follow to fail.
     */
    private void awaitEndpoints(String... instanceUuids) throws InterruptedException {
        for (int i = 0; i < 60 && List.of(instanceUuids).stream().anyMatch(id -> endpoint(id) == null); i++) {
            Thread.sleep(500);
        }
    }

    /**
     * Joins each tag's source and name with a colon, so a test can check where a tag came from as
     * well as what it is called.
     */
    private static List<String> tags(EndpointServer endpoint) {
        return endpoint.getTags().stream().map(t -> t.getSource() + ":" + t.getName()).collect(Collectors.toList());
    }

    /**
     * Deletes every source with this name in the listing the request returns, so an empty result
     * sends nothing and duplicates are all removed.
     */
    private void deleteSource(RequestPostProcessor admin, String name) throws Exception {
        JsonNode page = mapper.readTree(mvc.perform(get("/discovery-sources/v1").with(admin)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
        for (JsonNode source : page.findParents("name")) {
            if (name.equals(source.get("name").asText())) {
                mvc.perform(delete("/discovery-sources/v1/" + source.get("id").asLong()).with(admin)).andExpect(status().isOk());
            }
        }
    }

    @Test
    void resourceManagerSourceDiscoversTheVmsOfItsSubscription() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        String tenant = "tenant-" + run;
        String subscription = "sub-arm-" + run;
        String group = "rg-" + run;
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort());
        String name = "arm-source-" + run;
        try {
            // The resource manager source signs in as this service principal, so the client id and
            // secret in the body must match it.
            azure.addServicePrincipal(tenant, "discovery-app", "app-secret");
            azure.addSubscription(subscription, tenant);
            // web is a running Windows VM with private and public addresses and a DNS name; db is
            // a stopped Linux VM with only a private address.
            azure.addVm(subscription, group, "westeurope", "web", "Windows", true, "10.2.0.4", "198.51.100.7", "web-" + run + ".westeurope.cloudapp.azure.com");
            azure.addVm(subscription, group, "westeurope", "db", "Linux", false, "10.2.0.5", null, null);
            // Two scale sets with one instance each, at index 0: the Service Fabric one is stored
            // as group-fabric_0, the Batch one must be skipped.
            azure.addScaleSetVm(subscription, group, "westeurope", "fabric", "Service Fabric", 0, "Windows", true, "10.2.1.4");
            azure.addScaleSetVm(subscription, group, "westeurope", "batch", "Batch", 0, "Linux", true, "10.2.2.4");

            // The body is a format string whose single %s is the client secret, so the same text
            // serves the right and the wrong secret.
            String source = "{\"name\":\"" + name + "\",\"tenantId\":\"" + tenant + "\",\"subscriptionId\":\"" + subscription
                    + "\",\"clientId\":\"discovery-app\",\"clientSecret\":\"%s\"}";
            mvc.perform(patch("/discovery-sources/v1/azure-resource/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, "app-secret"))).andExpect(status().isOk());
            mvc.perform(patch("/discovery-sources/v1/azure-resource/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, "wrong"))).andExpect(status().isBadRequest());
            // Creation starts discovery in the background; its endpoints are awaited below.
            mvc.perform(post("/discovery-sources/v1/azure-resource").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, "app-secret"))).andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name));
            // replace changes only the name, because the name occurs nowhere else in the body; the
            // source is still refused, and the message names the existing one.
            mvc.perform(post("/discovery-sources/v1/azure-resource").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, "app-secret").replace(name, name + "-again")))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("The Azure source " + name + " already exists"));

            // Instance ids are the resource group and the VM name joined by a hyphen, with scale
            // set instances followed by an underscore and their index.
            awaitEndpoints(group + "-web", group + "-db", group + "-fabric_0");
            EndpointServer web = endpoint(group + "-web");
            // Both the private and the public address are stored, in no particular order.
            assertThat(web.getIps()).containsExactlyInAnyOrder("10.2.0.4", "198.51.100.7");
            assertThat(web.getDnsName()).isEqualTo("web-" + run + ".westeurope.cloudapp.azure.com");
            assertThat(web.getHostName()).isEqualTo("web");
            assertThat(web.getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            // The only tag is the subscription id, with ARM as its source.
            assertThat(tags(web)).containsExactly(TagSource.ARM + ":" + subscription);
            assertThat(endpoint(group + "-db").getPowerState()).isEqualTo(EndpointServerPowerState.OFF);
            assertThat(endpoint(group + "-fabric_0").getIps()).containsExactly("10.2.1.4");
            // only scale sets of the configured types are discovered
            assertThat(endpoint(group + "-batch_0")).isNull();
        } finally {
            azure.stop();
            deleteSource(admin, name);
        }
    }

    @Test
    void serviceManagementSourceDiscoversTheVmsOfItsCloudServices() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // The service management source needs no tenant or service principal, only the
        // subscription and a management certificate.
        String subscription = "sub-asm-" + run;
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort());
        String name = "asm-source-" + run;
        try {
            azure.addSubscription(subscription, "tenant-" + run);
            azure.addClassicVm(subscription, "svc-" + run, "classic-a", "Linux", true, "10.3.0.4", "203.0.113.9", 22022);
            azure.addClassicVm(subscription, "svc-" + run, "classic-b", "Windows", false, "10.3.0.5", "203.0.113.9", 22);

            // An empty JKS keystore protected by store-pass is uploaded as the management
            // certificate, and the source then refers to it by the returned id and password.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // load(null, null) initializes a new empty keystore; store throws if the keystore was
            // never initialized.
            keyStore.load(null, null);
            ByteArrayOutputStream jks = new ByteArrayOutputStream();
            keyStore.store(jks, "store-pass".toCharArray());
            long certificateId = mapper.readTree(mvc.perform(multipart("/discovery-sources/v1/azure-service/certificate")
                    .file(new MockMultipartFile("file", "management.jks", "application/octet-stream", jks.toByteArray())).with(admin))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).get("id").asLong();

            // The subscription is the format argument so that test-connection can also be tried
            // with an unknown subscription, which must give 400.
            String source = "{\"name\":\"" + name + "\",\"subscriptionId\":\"%s\",\"certificateId\":" + certificateId
                    + ",\"certificatePassword\":\"store-pass\"}";
            mvc.perform(patch("/discovery-sources/v1/azure-service/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, subscription))).andExpect(status().isOk());
            mvc.perform(patch("/discovery-sources/v1/azure-service/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, "sub-unknown-" + run))).andExpect(status().isBadRequest());
            mvc.perform(post("/discovery-sources/v1/azure-service").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(String.format(source, subscription))).andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(name));

            // Starts empty so the loop runs at least once; it stops when both VMs of the source
            // are stored, or after 60 tries.
            Map<String, EndpointServer> found = Map.of();
            for (int i = 0; i < 60 && found.size() < 2; i++) {
                Thread.sleep(500);
                // the instance UUIDs end with the VM's name
                found = tx.execute(t -> em.createQuery("select e from EndpointServer e where e.discoverySource.name = :name", EndpointServer.class)
                        .setParameter("name", name).getResultStream().peek(e -> e.getTags().size()).peek(e -> e.getIps().size())
                        .collect(Collectors.toMap(e -> e.getInstanceUuid().substring(e.getInstanceUuid().indexOf("-classic-") + 1), e -> e)));
            }
            assertThat(found).containsOnlyKeys("classic-a", "classic-b");
            // the SSH input endpoint's address (the default port left out), then the instance's own address
            assertThat(found.get("classic-a").getIps()).containsExactly("203.0.113.9:22022", "10.3.0.4");
            assertThat(found.get("classic-b").getIps()).containsExactly("203.0.113.9", "10.3.0.5");
            assertThat(found.get("classic-a").getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            assertThat(found.get("classic-b").getPowerState()).isEqualTo(EndpointServerPowerState.OFF);
            // The DNS name is the cloud service's name under cloudapp.net.
            assertThat(found.get("classic-a").getDnsName()).isEqualTo("svc-" + run + ".cloudapp.net");
            assertThat(found.get("classic-a").getTags()).extracting(Tag::getName).containsExactly(subscription);
        } finally {
            azure.stop();
            deleteSource(admin, name);
        }
    }

    /**
     * A resource manager monitor pass, as the monitoring thread runs it: the first stores the VMs,
     * the next updates the power state of a deallocated one (tagged with the subscription's tag, as a source made
     * through the REST API is) and removes the one Azure no longer lists.
     */
    @Test
    void resourceManagerPassesUpdateAndRemoveEndpoints() throws Exception {
        String subscription = "sub-pass-" + run;
        String group = "rg-pass-" + run;
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort());
        // The source is stored directly with an encrypted client secret instead of through the
        // REST API, so the test drives its monitor itself.
        Long id = tx.execute(t -> {
            AzureResourceManagementDiscoverySource source = new AzureResourceManagementDiscoverySource("arm-pass-" + run).setTenantId("tenant-" + run)
                    .setSubscriptionId(subscription).setClientId("pass-app").setClientSecret(secureStrings.secure("pass-secret"));
            em.persist(source);
            return source.getId();
        });
        try {
            azure.addServicePrincipal("tenant-" + run, "pass-app", "pass-secret");
            azure.addSubscription(subscription, "tenant-" + run);
            // Creates the subscription's ARM tag before the first pass, running as the system
            // user, the same context the monitor passes below use.
            asyncContext.runAsSystemUser(() -> tagService.createWithoutAuthorization(subscription, TagColor.ORANGE, TagSource.ARM, "ARM"));
            azure.addVm(subscription, group, "northeurope", "app", "Linux", true, "10.6.0.4", null, null);
            azure.addVm(subscription, group, "northeurope", "old", "Linux", true, "10.6.0.5", null, null);
            // init with an empty callback, then startMonitor, runs the first pass on this thread,
            // so the endpoints are asserted right after it without polling.
            DiscoverySourceMonitor<?> monitor = monitoringScheduler.getMonitorInstance(discoverySourceService.readById(id));
            asyncContext.runAsSystemUser(() -> {
                monitor.init(() -> { });
                monitor.startMonitor();
            });
            assertThat(endpoint(group + "-app").getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            assertThat(endpoint(group + "-old").getAzureLocation()).isEqualTo("northeurope");

            // Stops app and removes old so that the next doMonitor pass must switch app to OFF and
            // delete the endpoint of old.
            azure.setVmRunning(subscription, "app", false);
            azure.removeVm(subscription, "old");
            asyncContext.runAsSystemUser(monitor::doMonitor);
            assertThat(endpoint(group + "-app").getPowerState()).isEqualTo(EndpointServerPowerState.OFF);
            assertThat(endpoint(group + "-old")).isNull();
        } finally {
            azure.stop();
            // A fresh admin is made here, since this test sends no other REST request.
            deleteSource(SignedInUsers.admin(tx, em), "arm-pass-" + run);
        }
    }
}
